/*
 * Turns build tool output into a list of error and warning entries and shows it in a slide-in
 * panel of the main activity. showOutput is the entry point: it picks a parser by result type,
 * fills allMessages, sets the title and result kind, then copies every entry into shownMessages,
 * which backs the list adapter. The two toggle buttons and MessageFilter narrow shownMessages to
 * one type. Tapping a row opens its file at its line through the activity. showAnimated and hide
 * slide the panel in and out and notify an optional listener.
 */
package com.fensabex.anacode;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fensabex.dialogs.DialogHelper;
import com.fensabex.droid.AaptErrorParser;
import com.fensabex.droid.CompilerErrorParser;
import com.obdeza.build.CompilerOutputParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompileMessagePanel {

	/**
	 * One parsed diagnostic. Line -1 marks an entry with no source position, and an empty path
	 * marks one that is not tied to a file.
	 */
	public static class CompileMessage {
		private int line;
		private String type;
		private String fileName;
		private String path;
		private File file;
		private String message;

		public CompileMessage(int line, String type, String path, String message) {
			this.line = line;
			this.type = type;
			this.message = message;
			this.path = path;
			// For a path with no slash, lastIndexOf gives -1, so the whole path becomes the name;
			// for "/sdcard/a/B.java" the name is "B.java".
			this.fileName = path.substring(path.lastIndexOf('/') + 1);
			this.file = new File(path);
		}

		public int getLine() {
			return line;
		}

		public String getType() {
			return type;
		}

		public String getMessage() {
			return message;
		}

		public String getFileName() {
			return fileName;
		}

		public String getPath() {
			return path;
		}

		public File getFile() {
			return file;
		}
	}

	/**
	 * onShown fires once the show animation has ended, while onHidden fires as the hide animation
	 * starts.
	 */
	public interface PanelListener {
		public void onShown();

		public void onHidden();
	}

	/**
	 * Chooses the parser in showOutput and is kept in resultType; the row click handler treats
	 * every kind the same way.
	 */
	public enum ResultType {
		Aidl,
		Aapt,
		Compile,
		Dex,
		Apk,
		Gcc,
		Unknown
	}

	/**
	 * Rows reuse one layout. The file name header is shown only when the path differs from the
	 * row above, so messages group under one header per file.
	 */
	private class MessageAdapter extends ArrayAdapter<CompileMessage> {

		/**
		 * One filter per adapter, returned by getFilter; it reads allMessages and writes
		 * shownMessages of the enclosing panel.
		 */
		protected Filter messageFilter;

		public MessageAdapter(Context context, int resource,
				List<CompileMessage> objects) {
			super(context, resource, objects);
			messageFilter = new MessageFilter();
		}

		@Override
		public Filter getFilter() {
			return messageFilter;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View row = view;

			if (row == null) {
				LayoutInflater inflater = AnacodeActivity.getInstance()
						.getLayoutInflater();
				row = inflater.inflate(R.layout.compilation_error_row, null);
			}
			String fileName = "";
			CompileMessage message = getItem(position);
			// A path that names an existing regular file shows only its name; a missing file, or
			// the empty path of a synthetic entry, shows the path as given.
			if (message.getFile().isFile()) {
				fileName = message.getFileName();
			} else {
				fileName = message.getPath();
			}
			String prevFileName = "";
			if (position > 0) {
				// The previous row is compared by full path, so rows of one file share a header
				// and same-named files in different folders each get their own.
				message = getItem(position - 1);
				prevFileName = message.getPath();
			}
			ImageView icon = (ImageView) row.findViewById(R.id.compTypeIv);
			TextView lineTv = (TextView) row
					.findViewById(R.id.compLineNumberTv);
			TextView messageTv = (TextView) row.findViewById(R.id.compMessageTv);
			TextView fileTv = (TextView) row.findViewById(R.id.compFileNameTv);
			View shadowView = row.findViewById(R.id.compShadowLineView);
			CompileMessage item = getItem(position);
			// Types are compared exactly, so only the upper-case labels produced by the parsers
			// pick an icon.
			if (item.getType().equals("ERROR")) {
				icon.setBackgroundResource(R.drawable.compile_error);
			} else if (item.getType().equals("WARNING")) {
				icon.setBackgroundResource(R.drawable.compile_warning);
			}
			// Line -1 is left blank instead of being printed.
			lineTv.setText(item.getLine() == -1 ? "" : Integer.toString(item
					.getLine()));
			messageTv.setText(item.getMessage());
			fileTv.setText(fileName);
			// Row 0 compares against the empty string, so it gets a header unless its own path is
			// empty, as with the single entry of Apk or Unknown output, where header and shadow
			// line are both hidden.
			if (prevFileName.equals(item.getPath())) {
				fileTv.setVisibility(View.GONE);
				shadowView.setVisibility(View.GONE);
			} else {
				fileTv.setVisibility(View.VISIBLE);
				shadowView.setVisibility(View.VISIBLE);
			}
			return row;
		}
	}

	/**
	 * Per android.widget.Filter, performFiltering runs on a worker thread and publishResults on
	 * the UI thread, so only the UI-thread half touches shownMessages.
	 */
	private class MessageFilter extends Filter {

		@Override
		protected void publishResults(CharSequence constraint, FilterResults result) {
			// Clearing before adding matters: when the result is allMessages itself, shownMessages
			// receives every entry once.
			shownMessages.clear();
			shownMessages.addAll((ArrayList<CompileMessage>) result.values);
			adapter.notifyDataSetChanged();
			messageList.invalidate();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// The constraint is a type label matched without case, so "WARNING" keeps entries
			// typed "warning" or "WARNING"; an empty constraint returns allMessages unfiltered.
			String type = constraint.toString().toLowerCase();
			if (type != null && type.length() != 0) {
				ArrayList<CompileMessage> filtered = new ArrayList<CompileMessage>();
				for (int i = 0; i < allMessages.size(); i++) {
					CompileMessage message = allMessages.get(i);
					if (message.getType().toLowerCase().equals(type)) {
						filtered.add(message);
					}
				}
				results.values = filtered;
				results.count = filtered.size();
			} else {
				results.values = allMessages;
				results.count = allMessages.size();
			}
			return results;
		}
	}

	private final String errorLabel = "ERROR";
	private final String warningLabel = "WARNING";
	/**
	 * Storage roots that parseCompileErrors rewrites to /sdcard when a reported path starts with
	 * one of them.
	 */
	private final String primaryStoragePath = "/storage/emulated/0";
	private final String legacyStoragePath = "/storage/emulated/legacy";
	private final String sdcard0Path = "/storage/sdcard0";
	private PanelListener listener;
	private View panelLayout;
	private ListView messageList;
	private MessageAdapter adapter;
	private Context context;
	private Pattern compileErrorPattern;
	/**
	 * One matcher is reused for every parse via reset, so the pattern is compiled only once, in
	 * the constructor.
	 */
	private Matcher matcher;
	private TextView titleView;
	/**
	 * shownMessages is the adapter's backing list, so it is always changed in place and never
	 * replaced; allMessages holds every entry of the latest output.
	 */
	private ArrayList<CompileMessage> allMessages;
	private ArrayList<CompileMessage> shownMessages;
	private ToggleButton errorsToggle;
	private ToggleButton warningsToggle;
	/**
	 * Kind of the output last shown; set in the constructor and by every branch of showOutput.
	 */
	private ResultType resultType;
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
			// Every kind opens the file only when a path and a real line exist, which skips the
			// synthetic -1 entries. The editor takes a zero-based line, so it gets line - 1.
			switch (resultType) {
			case Compile:
				CompileMessage message = shownMessages.get(index);
				if (!message.getPath().isEmpty() && message.getLine() != -1) {
					AnacodeActivity.getInstance().openFile(message.getPath());
					AnacodeActivity.getInstance().goToLine(
							message.getLine() - 1);
				}
				break;
			case Gcc:
			case Dex:
			case Unknown:
			case Aidl:
			case Aapt:
			case Apk:
				message = shownMessages.get(index);
				if (!message.getPath().isEmpty() && message.getLine() != -1) {
					AnacodeActivity.getInstance().openFile(message.getPath());
					AnacodeActivity.getInstance().goToLine(
							message.getLine() - 1);
				}
				break;
			}
		}
	};
	View.OnClickListener topPanelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hide();
		}
	};

	/**
	 * Turning a toggle off shows only the other type and forces the other toggle on, so at least
	 * one stays on; turning a toggle on shows every entry again.
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			switch (button.getId()) {
			case R.id.compileShowErrors:
				if (isChecked) {
					shownMessages.clear();
					shownMessages.addAll(allMessages);
					adapter.notifyDataSetChanged();
				} else {
					adapter.getFilter().filter(warningLabel);
					warningsToggle.setChecked(true);
				}
				break;
			case R.id.compileShowWarnings:
				if (isChecked) {
					shownMessages.clear();
					shownMessages.addAll(allMessages);
					adapter.notifyDataSetChanged();
				} else {
					adapter.getFilter().filter(errorLabel);
					errorsToggle.setChecked(true);
				}
				break;
			}

		}
	};

	/**
	 * Views are looked up in the activity from AnacodeActivity.getInstance(), so its layout must
	 * already hold the panel views; the passed context is used only for resources and animations.
	 */
	public CompileMessagePanel(Context context) {

		allMessages = new ArrayList<CompileMessage>();
		shownMessages = new ArrayList<CompileMessage>();
		// groups: 1 = message type, 2 = file path, 3 = line number, 4 = message text
		compileErrorPattern = Pattern
				.compile("[0-9]+\\.\\s([A-Z]+)\\sin\\s([^(]+)\\(at line ([0-9]+)\\)\\n[^\\n]+\\n[^\\n]+\\n([^\\n]+)\\n----------");
		// Starts on an empty input; parseCompileErrors resets it to the real output.
		matcher = compileErrorPattern.matcher("");
		adapter = new MessageAdapter(AnacodeActivity.getInstance(),
				R.layout.tasks_list_row, shownMessages);
		this.context = context;
		panelLayout = AnacodeActivity.getInstance().findViewById(
				R.id.compileMessageLayout);
		messageList = (ListView) AnacodeActivity.getInstance().findViewById(
				R.id.compileMessageListView);
		messageList.setOnItemClickListener(itemClickListener);
		titleView = (TextView) AnacodeActivity.getInstance().findViewById(
				R.id.compileMessageTopPanelTv);
		titleView.setOnClickListener(topPanelClickListener);
		errorsToggle = (ToggleButton) AnacodeActivity.getInstance()
				.findViewById(R.id.compileShowErrors);
		// Every label is emptied so the toggles show no on or off text.
		errorsToggle.setText("");
		errorsToggle.setTextOff("");
		errorsToggle.setTextOn("");
		// Both toggles start on, meaning no filter; the listeners are attached afterwards, so
		// these calls trigger no filtering.
		errorsToggle.setChecked(true);
		warningsToggle = (ToggleButton) AnacodeActivity.getInstance()
				.findViewById(R.id.compileShowWarnings);
		warningsToggle.setText("");
		warningsToggle.setTextOff("");
		warningsToggle.setTextOn("");
		warningsToggle.setChecked(true);
		errorsToggle.setOnCheckedChangeListener(checkedChangeListener);
		warningsToggle.setOnCheckedChangeListener(checkedChangeListener);
		resultType = ResultType.Aapt;
	}

	public void showCompileResults() {
		// Each show method sets the same adapter, records the kind that row clicks use, and sets
		// the panel title.
		messageList.setAdapter(adapter);
		resultType = ResultType.Compile;
		titleView.setText("Compilation results");
	}

	public void showAaptResults() {
		messageList.setAdapter(adapter);
		resultType = ResultType.Aapt;
		titleView.setText("Aapt results");
	}

	public void showAidlResults() {
		messageList.setAdapter(adapter);
		resultType = ResultType.Aidl;
		titleView.setText("Aidl results");
	}

	public void showDexResults() {
		messageList.setAdapter(adapter);
		resultType = ResultType.Dex;
		titleView.setText("Dexer results");
	}

	public void showGccResults() {
		messageList.setAdapter(adapter);
		resultType = ResultType.Gcc;
		titleView.setText("GCC results");
	}

	public void resizePanel() {
		// The height is a fixed share of the screen: with 1920 pixels it becomes 1920 / 2.5 = 768.
		panelLayout.getLayoutParams().height = (int) (context.getResources()
				.getDisplayMetrics().heightPixels / 2.5f);
	}

	public void showAnimated() {
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.keyboard_show_anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				panelLayout.setVisibility(View.VISIBLE);
				resizePanel();
				if (listener != null) {
					listener.onShown();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// During the show animation the panel takes the full screen height; onAnimationEnd
				// then shrinks it to resizePanel's share.
				panelLayout.getLayoutParams().height = context.getResources()
						.getDisplayMetrics().heightPixels;
			}
		});
		panelLayout.startAnimation(anim);
		// A gone view is not drawn, so the panel is made visible for its animation to run.
		panelLayout.setVisibility(View.VISIBLE);
	}

	public boolean isShown() {
		// Stays true while the hide animation runs, since the panel turns GONE only when that
		// animation ends.
		return panelLayout.getVisibility() == View.VISIBLE;
	}

	public int getPanelHeight() {
		return panelLayout.getLayoutParams().height;
	}

	public void hide() {
		if (panelLayout.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(context,
					R.anim.keyboard_hide_anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					panelLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			// The listener hears of the hide before the animation runs, unlike onShown, which
			// waits for the end.
			if (listener != null) {
				listener.onHidden();
			}
			panelLayout.startAnimation(anim);
		}
	}

	public void setListener(PanelListener listener) {
		this.listener = listener;
	}

	public void showOutput(String output, ResultType resultType) {
		// Toggles are reset to on first. A toggle that was off fires its listener here and copies
		// the previous allMessages into shownMessages, which the end of this method replaces.
		errorsToggle.setChecked(true);
		warningsToggle.setChecked(true);
		switch (resultType) {
		case Aidl:
			allMessages.clear();
			// Output is split on LF or CRLF endings before the line-based parsers see it.
			CompilerErrorParser.parseErrors(output.split("\\r?\\n"),
					allMessages);
			showAidlResults();
			break;
		case Aapt:
			allMessages.clear();
			AaptErrorParser.parseErrors(output.split("\\r?\\n"), allMessages);
			showAaptResults();
			break;
		case Compile:
			// parseCompileErrors and parseDexOutput clear allMessages themselves.
			parseCompileErrors(output);
			showCompileResults();
			break;
		case Dex:
			parseDexOutput(output);
			showDexResults();
			break;
		case Gcc:
			allMessages.clear();
			CompilerOutputParser.parseOutput(output, allMessages);
			showGccResults();
			break;
		case Apk:
			allMessages.clear();
			// Apk and Unknown output is not parsed: the whole text becomes one error entry with no
			// file or line, so tapping it opens nothing.
			allMessages.add(new CompileMessage(-1, errorLabel, "", output));
			messageList.setAdapter(adapter);
			this.resultType = ResultType.Apk;
			titleView.setText("Apk results");
			break;
		case Unknown:
			allMessages.clear();
			allMessages.add(new CompileMessage(-1, errorLabel, "", output));
			messageList.setAdapter(adapter);
			this.resultType = ResultType.Unknown;
			titleView.setText("Exception");
			break;
		}

		// Every branch ends here, so new output always appears unfiltered.
		shownMessages.clear();
		shownMessages.addAll(allMessages);
		adapter.notifyDataSetChanged();
	}

	private void parseCompileErrors(String output) {
		try {
			// Each find picks up one numbered report block: a header naming type, path and line,
			// two skipped lines, the message line, then a dashed line.
			matcher.reset(output);
			allMessages.clear();
			while (matcher.find()) {
				String path = matcher.group(2).trim();
				if (path.startsWith(primaryStoragePath)) {
					path = path.replace(primaryStoragePath, "/sdcard");
				} else if (path.startsWith(legacyStoragePath)) {
					path = path.replace(legacyStoragePath, "/sdcard");
				} else if (path.startsWith(sdcard0Path)) {
					path = path.replace(sdcard0Path, "/sdcard");
				}
				allMessages.add(new CompileMessage(Integer.parseInt(matcher
						.group(3)), matcher.group(1), path, matcher.group(4)
						.trim()));
			}
			// Output with no matching block still yields one error entry holding the trimmed text,
			// so the panel shows the raw text instead of an empty list.
			if (allMessages.size() == 0) {
				allMessages.add(new CompileMessage(-1, errorLabel, "", output
						.trim()));
			}
		} catch (Exception ex) {
			// Any exception, such as a line number too large for an int, shows an alert; entries
			// added before it stay in allMessages.
			DialogHelper
					.showAlert(
							AnacodeActivity.getInstance(),
							"Error",
							"Yikes, something went terribly wrong and the operation could not be completed!!!");
		}
	}

	private void parseDexOutput(String output) {
		allMessages.clear();
		Log.d("Anacode", "DexResult: " + output);
		// Only the first two lines are kept, joined by a space: "a\nb\nc" becomes "a b". Empty
		// output still splits into one empty line, so lines[0] exists.
		String[] lines = output.split("\n");
		allMessages.add(new CompileMessage(-1, errorLabel, "", lines[0]
				+ (lines.length > 1 ? (" " + lines[1]) : "")));
	}

	public void clear() {
		// Both lists are emptied and the list redraws; resultType and the title keep their values.
		shownMessages.clear();
		allMessages.clear();
		adapter.notifyDataSetChanged();
	}
}
