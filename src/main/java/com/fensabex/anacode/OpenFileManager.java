/*
 * Keeps the ordered list of open editor tabs and persists it between sessions. Each OpenFile holds
 * a buffer's text, modified flag, language, undo history and cursor and scroll position, and
 * OpenFileAdapter renders them as drawer rows, highlighting the one AnacodeActivity reports as
 * current. saveFileList writes the list as JSON to the private file filelist.csf, keeping text
 * only for untitled or modified buffers, and loadFileList rebuilds the list from it, rereading the
 * others from disk. saveFile writes one buffer to its path and then persists the list.
 */
package com.fensabex.anacode;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensabex.controls.text.SyntaxEditor;
import com.fensabex.dialogs.DialogHelper;
import com.fensabex.editor.UndoHistory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenFileManager {

	/**
	 * Tab state for one buffer. Paths starting with "new" are untitled buffers that live only in
	 * memory and in the saved list.
	 */
	public static class OpenFile {
		private String path;
		private boolean modified;
		private String content;
		private SyntaxEditor.SyntaxLanguage type;
		private UndoHistory history;
		private int selectionStart;
		private int selectionEnd;
		private int scrollX;
		private int scrollY;

		public OpenFile(String path) {
			this.path = path;
			modified = false;
			// A new buffer starts as a single newline, and selectionEnd starts at -1 instead of 0;
			// loadFileList overwrites both selection values from the stored list.
			content = "\n";
			this.type = typeOf(path);
			history = new UndoHistory();
			selectionStart = 0;
			selectionEnd = -1;
			scrollX = 0;
			scrollY = 0;
		}

		public void setPath(String path) {
			this.path = path;
			// Renaming re-derives the language from the new suffix, replacing any type set by
			// setType.
			this.type = typeOf(path);
		}
		public boolean isNew() {
			// True for the numbered untitled names, such as "new2", that addFile assigns.
			return path.startsWith("new");
		}

		public int getSelectionStart() {
			return selectionStart;
		}

		public int getSelectionEnd() {
			return selectionEnd;
		}

		public int getScrollX() {
			return scrollX;
		}

		public int getScrollY() {
			return scrollY;
		}

		public void setSelectionStart(int startPos) {
			selectionStart = startPos;
		}

		public void setSelectionEnd(int endPos) {
			selectionEnd = endPos;
		}

		public void setScrollX(int x) {
			scrollX = x;
		}

		public void setScrollY(int y) {
			scrollY = y;
		}

		public String getPath() {
			return path;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getContent() {
			return content;
		}

		public void setModified(boolean modified) {
			this.modified = modified;
		}

		public boolean isModified() {
			return modified;
		}

		public SyntaxEditor.SyntaxLanguage getType() {
			return type;
		}
		public void setType(SyntaxEditor.SyntaxLanguage language) {
			type = language;
		}
		/**
		 * The history is created once per buffer and never replaced, and saveFileList does not
		 * write it, so undo does not survive a reload.
		 */
		public UndoHistory getHistory() {
			return history;
		}
	}

	/**
	 * Binds each open file to a drawer row, reusing recycled rows.
	 */
	public static class OpenFileAdapter extends ArrayAdapter<OpenFile> {
		public OpenFileAdapter(Context context, int resource,
				int textViewResourceId, List<OpenFile> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View row = view;
			if (row == null) {
				LayoutInflater inflater = AnacodeActivity.getInstance()
						.getLayoutInflater();
				row = inflater.inflate(R.layout.drawer_list_item, null);
			}
			TextView nameTv = (TextView) row.findViewById(R.id.fileNameTv);
			TextView pathTv = (TextView) row.findViewById(R.id.drawerPathTv);
			ImageView typeIv = (ImageView) row.findViewById(R.id.fileTypeIv);
			ImageView closeIv = (ImageView) row.findViewById(R.id.closeFileIv);
			// The row position is stored as a string tag on the close icon so the activity's
			// shared click listener can tell which tab to close; it is set on every bind because
			// rows are recycled.
			closeIv.setTag(Integer.toString(position));
			closeIv.setOnClickListener(AnacodeActivity.getInstance().fileTagClickListener);
			OpenFile item = getItem(position);
			String path = item.getPath();
			// The name follows the last '/', and a trailing " *" marks unsaved changes:
			// "/sdcard/App/Main.java" with edits shows "Main.java *" over "/sdcard/App". "/a" or
			// "new1" gets an empty folder line, since the index is not above 0.
			int index = path.lastIndexOf('/');
			String name = path.substring(index + 1);
			name += item.isModified() ? " *" : "";
			index = path.lastIndexOf(File.separator);
			String filePath = index > 0 ? path.substring(0, index) : "";
			switch(item.getType()) {
			case JAVA:
				typeIv.setBackgroundResource(R.drawable.file_java);
				break;	
			case HTML:
				typeIv.setBackgroundResource(R.drawable.file_html);
				break;
			case JAVASCRIPT:
				typeIv.setBackgroundResource(R.drawable.file_js);
				break;
			case XML:
				typeIv.setBackgroundResource(R.drawable.file_xml);
				break;
			case JSON:
				typeIv.setBackgroundResource(R.drawable.file_json);
				break;
			case CPP:
				typeIv.setBackgroundResource(R.drawable.file_cpp);
				break;
			case CSS:
				typeIv.setBackgroundResource(R.drawable.file_css);
				break;
			case PHP:
				typeIv.setBackgroundResource(R.drawable.file_php);
				break;
			case MAKEFILE:
				typeIv.setBackgroundResource(R.drawable.file_makefile);
				break;
			}
			nameTv.setText(name);
			pathTv.setText(filePath);
			// Only the current file's row is highlighted and shows its folder line; rows are
			// matched by path string.
			if (AnacodeActivity.getInstance().getCurrentPath().equals(item.getPath())) {
				row.setBackgroundColor(Color.rgb(183, 141, 0));
				pathTv.setVisibility(View.VISIBLE);
			} else {
				row.setBackgroundColor(Color.rgb(245, 245, 245));
				pathTv.setVisibility(View.GONE);
			}
			return row;
		}
	}

	/**
	 * Tab order, which nextFile and closeFile depend on; getFiles hands out this list itself.
	 */
	private ArrayList<OpenFile> openFiles;
	private Context context;

	public OpenFileManager(Context context) {
		openFiles = new ArrayList<OpenFile>();
		this.context = context;
	}

	/**
	 * Only a path exactly equal to "new" is renamed; the file is appended and the same object
	 * returned.
	 */
	public OpenFile addFile(OpenFile newFile) {
		if (newFile.getPath().equals("new")) {
			newFile.setPath("new" + nextNewFileNumber());
		}
		openFiles.add(newFile);
		return openFiles.get(openFiles.size() - 1);
	}

	// returns next file from the open file list based on the specified current
	// file.
	public OpenFile nextFile(OpenFile curFile) {
		OpenFile file = null;
		// indexOf uses OpenFile's inherited equals, so the lookup is by identity. A file not in
		// the list comes back as is; after the last tab it wraps, so with three tabs the third
		// yields the first.
		int index = openFiles.indexOf(curFile);
		if (index < 0) {
			file = curFile;
		} else {
			++index;
			file = index >= openFiles.size() ? openFiles.get(0) : openFiles.get(index);
		}
		return file;
	}

	/**
	 * Returns one more than the largest number after "new" among open file names: with new1 and
	 * new3 open it gives 4, with none it gives 1. A name like "new" or "newer" fails to parse and
	 * is ignored.
	 */
	private int nextNewFileNumber() {
		int number = 0;
		for (int i = 0; i < openFiles.size(); ++i) {
			File file = new File(openFiles.get(i).getPath());
			String name = file.getName();
			if (name.startsWith("new")) {
				try {
					int fileNumber = Integer.parseInt(name.substring(3));
					number = fileNumber > number ? fileNumber : number;
				} catch (Exception ex) {
				}
			}
		}
		return ++number;
	}

	public OpenFile getFile(int index) {
		return openFiles.get(index);
	}

	/**
	 * Returns true only if write access is already granted; otherwise it starts the system request
	 * with code 1001 and returns false, and the answer reaches the activity later through its
	 * permission result callback.
	 */
	public static boolean requestStoragePermission() {
		boolean result = true;
		if (ContextCompat.checkSelfPermission(
				AnacodeActivity.getInstance(),
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			result = false;
			Log.d("Anacode", "Permission not granted...");
			ActivityCompat.requestPermissions(AnacodeActivity.getInstance(),
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					1001);
		}
		return result;
	}

	public void saveFileList() throws JSONException {
		JSONArray array = new JSONArray();
		for (int i = 0; i < openFiles.size(); ++i) {
			JSONObject jObject = new JSONObject();
			OpenFile file = openFiles.get(i);
			jObject.put("selstart", file.getSelectionStart());
			jObject.put("selend", file.getSelectionEnd());
			jObject.put("scrollx", file.getScrollX());
			jObject.put("scrolly", file.getScrollY());
			jObject.put("name", file.getPath());
			// Only untitled or modified buffers keep text and language in the list; loadFileList
			// rereads the others from their paths and reads the type back with valueOf.
			if (file.getPath().startsWith("new") || file.isModified()) {
				jObject.put("content", file.getContent());
				jObject.put("type", file.getType());
			}
			array.put(jObject);
		}
		// The whole private file is overwritten on each call.
		com.fensabex.editor.FileUtils.writePrivateFile(context, "filelist.csf",
				array.toString());
	}

	public boolean saveFile(Context context, String path) {
		boolean result = false;
		try {
			File file = new File(path);
			FileOutputStream out = new FileOutputStream(file);
			// The current file is written from the editor, any other open file from its own
			// content, using the platform default charset.
			OpenFile open = findFile(path);
			try {
				out.write((open != null && open != AnacodeActivity.getInstance().getCurrentFile() ? open.getContent()
						: AnacodeActivity.getInstance().getEditor().getText())
						.getBytes());
			} finally {
				out.close();
			}
			// The list is rewritten after every save. A failure there also lands in the catch, so
			// false can come back after the file itself was written; the modified flag is not
			// cleared here.
			saveFileList();
			Toast.makeText(AnacodeActivity.getInstance(), "Saved",
					Toast.LENGTH_SHORT).show();
			result = true;
		} catch (Exception ex) {
			DialogHelper.showAlert(context, "Error",
					"Error while saving file: " + ex.getMessage());
		}
		return result;
	}

	public void loadFileList() {
		try {
			String json = com.fensabex.editor.FileUtils.readPrivateFile(
					context, "filelist.csf");
			// A null result, as when no list was stored yet, leaves the current list untouched.
			if (json != null) {
				JSONArray jArray = new JSONArray(json);
				// The list is cleared only after the JSON parses. A file that can no longer be read,
				// such as one deleted or moved since, is skipped and the tabs after it still load.
				// Any other failure leaves the list partly rebuilt and is swallowed silently.
				openFiles.clear();
				for (int i = 0; i < jArray.length(); ++i) {
					JSONObject jObject = jArray.getJSONObject(i);
					String name = jObject.getString("name");
					OpenFile file = new OpenFile(name);
					// store cursor and scroll information
					file.setScrollX(jObject.getInt("scrollx"));
					file.setScrollY(jObject.getInt("scrolly"));
					file.setSelectionStart(jObject.getInt("selstart"));
					file.setSelectionEnd(jObject.getInt("selend"));

					// A stored body marks the buffer modified and restores its saved language;
					// otherwise the body is read from disk and the language comes from the path
					// suffix in the OpenFile constructor.
					if (jObject.has("content")) {
						file.setContent(jObject.getString("content"));
						String type = jObject.getString("type");
						file.setType(SyntaxEditor.SyntaxLanguage.valueOf(type));
						file.setModified(true);
					} else {
						File diskFile = new File(name);
						// The buffer is sized from the file length and decoded with the platform
						// default charset.
						byte[] bytes = new byte[(int) diskFile.length()];
						try {
							FileInputStream fis = new FileInputStream(name);
							try {
								fis.read(bytes);
							} finally {
								fis.close();
							}
						} catch (IOException ex) {
							continue;
						}
						file.setContent(new String(bytes));
					}
					openFiles.add(file);
				}
			}
		} catch (Exception ex) {
		}
	}

	public OpenFile findFile(String path) {
		// Linear search by exact path string; the first match wins and null means the path is not
		// open.
		OpenFile file = null;
		for (int i = 0; i < openFiles.size(); ++i) {
			file = openFiles.get(i);
			if (file.getPath().equals(path))
				break;
			file = null;
		}
		return file;
	}

	/**
	 * Removes only the first tab with that path, then returns the first remaining tab, not a
	 * neighbour of the closed one, or null when none are left. The first tab comes back even when
	 * no path matched.
	 */
	public OpenFile closeFile(String path) {
		for (int i = 0; i < openFiles.size(); ++i) {
			if (openFiles.get(i).getPath().equals(path)) {
				openFiles.remove(i);
				break;
			}
		}
		return openFiles.size() > 0 ? openFiles.get(0) : null;
	}

	/**
	 * Gives the suffix without a dot; MAKEFILE and any language without a case give the empty
	 * string.
	 */
	public static String extensionOf(SyntaxEditor.SyntaxLanguage type) {
		String ext = "";
		switch (type) {
		case HTML:
			ext = "html";
			break;
		case XML:
			ext = "xml";
			break;
		case JSON:
			ext = "json";
			break;
		case CPP:
			ext = "cpp";
			break;
		case JAVA:
			ext = "java";
			break;
		case CSS:
			ext = "css";
			break;
		case PHP:
			ext = "php";
			break;
		case JAVASCRIPT:
			ext = "js";
			break;
		case MAKEFILE:
			ext = "";
			break;
		default:
			ext = "";
			break;
		}
		return ext;
	}

	/**
	 * Suffix tests are case-sensitive and run in order, with HTML as the fallback: "a.c" and "b.h"
	 * give CPP, "build.mk" gives MAKEFILE, and "notes.txt" or "Main.JAVA" give HTML.
	 */
	public static SyntaxEditor.SyntaxLanguage typeOf(String path) {
		SyntaxEditor.SyntaxLanguage type;
		if (path.endsWith(".java")) {
			type = SyntaxEditor.SyntaxLanguage.JAVA;
		} else if (path.endsWith(".html") || path.endsWith(".htm")) {
			type = SyntaxEditor.SyntaxLanguage.HTML;
		} else if (path.endsWith(".xml")) {
			type = SyntaxEditor.SyntaxLanguage.XML;
		} else if (path.endsWith(".js")) {
			type = SyntaxEditor.SyntaxLanguage.JAVASCRIPT;
		} else if (path.endsWith(".json")) {
			type = SyntaxEditor.SyntaxLanguage.JSON;
		} else if (path.endsWith(".cpp") || path.endsWith(".c") || path.endsWith(".h")) {
			type = SyntaxEditor.SyntaxLanguage.CPP;
		} else if (path.endsWith(".css")) {
			type = SyntaxEditor.SyntaxLanguage.CSS;
		} else if (path.endsWith(".php")) {
			type = SyntaxEditor.SyntaxLanguage.PHP;
		} else if(path.endsWith("Makefile") || path.endsWith(".mk")) {
			type = SyntaxEditor.SyntaxLanguage.MAKEFILE;
		} else {
			type = SyntaxEditor.SyntaxLanguage.HTML;
		}
		return type;
	}

	/**
	 * Callers get the live list, so their changes alter the tabs directly.
	 */
	public ArrayList<OpenFile> getFiles() {
		return openFiles;
	}
}
