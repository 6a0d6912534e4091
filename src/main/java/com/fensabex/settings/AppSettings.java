/*
 * Loads the editor's settings from a JSON tree and exposes them as typed values: shortcut
 * bindings, syntax colors and keyword lists per language, FTP servers, editor appearance and
 * keystore data. The constructor sets defaults and calls loadSettings. That first merges new
 * default keys into the user's saved copy when the installed package is newer, then reads that
 * copy or the bundled default and runs applySettings to fill the fields. The tree stays in the
 * settings field: putItem, removeItem and edits made through getSettings change it in place. save
 * writes it back, re-applies it and notifies every registered listener. Nodes are located by
 * recursive depth-first key searches over the tree.
 */
package com.fensabex.settings;

import static android.graphics.Color.parseColor;
import static com.fensabex.highlight.Highlighter.TokenType.*;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.util.Log;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.highlight.Highlighter.ColorMap;
import com.fensabex.highlight.Highlighter.TokenType;
import com.fensabex.jni.NHelper;
import com.fensabex.editor.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {

	/**
	 * Keyword lists per language, replaced on each apply; each comes from the "keywords" array of
	 * that language's syntax node.
	 */
	private String[] htmlKeywords;
	private String[] cssKeywords;
	private String[] javaKeywords;
	private String[] phpKeywords;
	private String[] cKeywords;
	/**
	 * Shortcut bindings, each parsed from the hex string "value" of its node in the keyboard
	 * section and rebuilt as a new object on every apply.
	 */
	private KeyBinding undo;
	private KeyBinding copyText;
	private KeyBinding cut;
	private KeyBinding copyLine;
	private KeyBinding copyWord;
	private KeyBinding paste;
	private KeyBinding duplicateLine;
	private KeyBinding deleteLine;
	private KeyBinding selectAll;
	private KeyBinding home;
	private KeyBinding end;
	private KeyBinding pageUp;
	private KeyBinding pageDown;
	private boolean systemBrowser;

	/**
	 * Color maps are created once in the constructor and refilled on each apply, so an optional
	 * token color absent from a later load keeps its earlier value.
	 */
	private ColorMap htmlColors;
	private ColorMap javaColors;
	private ColorMap cssColors;
	private ColorMap phpColors;
	private ColorMap cColors;
	private ColorMap makefileColors;

	/**
	 * Used during loading for the package manager, the private files directory and the bundled
	 * assets.
	 */
	private Context context;
	private int textSize;
	private int background;
	private int activeLineColor;
	private boolean regexSearch;
	/**
	 * The live settings tree, null until a load gets as far as parsing; getSettings hands out this
	 * same object.
	 */
	private JSONObject settings;
	private boolean autoComplete;
	private int autoCompleteTime;
	private KeyBinding replaceWord;
	private ArrayList<FtpServer> ftpServers;
	private boolean systemKeyboard;
	private KeyBinding redo;
	private int cursorColor;
	private KeyBinding search;
	private KeyBinding replaceAll;
	private KeyBinding showTasks;
	private KeyBinding showCompilation;
	private KeyBinding moveLineUp;
	private KeyBinding moveLineDown;
	private KeyBinding gotoLine;
	private KeyBinding openFile;
	private KeyBinding saveFile;
	private KeyBinding changeFile;
	private KeyBinding closeFile;
	private KeyBinding run;
	private boolean dimDisplay;
	/**
	 * Notified by save, in registration order, after every write and re-apply.
	 */
	private ArrayList<SettingsListener> listeners;
	private String keystoreFile;
	private String keystorePassword;

	/**
	 * Defaults set here stay in effect if loadSettings fails, since its errors are only logged.
	 */
	public AppSettings(Context context) {
		this.context = context;

		htmlColors = new ColorMap();
		javaColors = new ColorMap();
		cColors = new ColorMap();
		cssColors = new ColorMap();
		phpColors = new ColorMap();
		makefileColors = new ColorMap();
		textSize = 15;
		background = 0xffffffff;
		activeLineColor = Color.rgb(255, 255, 215);
		cursorColor = Color.rgb(0, 0, 0);
		regexSearch = true;
		listeners = new ArrayList<SettingsListener>();
		loadSettings();

	}

	/**
	 * Prefers the user's settings_modified.json and falls back to the bundled settings.json asset
	 * when the private read returns null. Any exception, from a malformed file or a missing key in
	 * applySettings, is logged and swallowed; fields assigned before the failure keep their new
	 * values and the rest keep their defaults.
	 */
	private void loadSettings() {
		try {
			// Runs first so the file read next already holds any default keys added by a newer
			// install.
			syncModifiedSettings();
			String settingsJsonData = FileUtils
					.readPrivateFile(AnacodeActivity.getInstance(),
							"settings_modified.json");
			if (settingsJsonData == null)
				settingsJsonData = FileUtils.readAssetAsString(
						context, "settings.json");
			settings = new JSONObject(settingsJsonData);
			applySettings(settings);
		} catch (Exception e) {
			Log.d("Settings", e.getMessage());
		}
	}

	// After an app update, merge new default settings into the user's modified settings
	private void syncModifiedSettings() {
		// The modification time of the installed package file serves as the update time. If it is
		// later than the saved file's, the defaults are merged in and the file is rewritten, which
		// gives the file a newer time so the merge does not repeat until the package changes
		// again. Nothing happens when no saved file exists, and every error is ignored.
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo("com.fensabex.anacode", 0);
			long lastUpdate = new File(ai.sourceDir).lastModified();
			File file = new File(
					context.getFilesDir().getAbsolutePath()
							+ "/settings_modified.json");
			if (file.exists()) {
				if (lastUpdate > file.lastModified()) {
					JSONObject orig = new JSONObject(
							FileUtils.readAssetAsString(context,
									"settings.json"));
					JSONObject modified = new JSONObject(
							FileUtils.readPrivateFile(
									AnacodeActivity.getInstance(),
									"settings_modified.json"));
					// Defaults are the base, so user values win wherever both files have a key.
					modified = mergeSettings(orig, modified);
					FileUtils.writePrivateFile(context,
							"settings_modified.json", modified.toString());
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Copies into toBeMerged every key of base that it lacks, and recurses into nested objects
	 * present in both; values already in toBeMerged, including arrays and scalars, are kept.
	 * Mutates and returns toBeMerged. Example: base {a:1, b:{c:2, d:3}} with toBeMerged {b:{c:5}}
	 * gives {b:{c:5, d:3}, a:1}.
	 */
	public static JSONObject mergeSettings(JSONObject base,
			JSONObject toBeMerged) throws JSONException {
		JSONArray names = base.names();
		for (int i = 0; i < names.length(); i++) {
			String key = names.getString(i);
			Object val = base.get(key);

			if (!toBeMerged.has(key)) {
				toBeMerged.put(key, val);
			} else if (val instanceof JSONObject) {

				mergeSettings((JSONObject) val,
						toBeMerged.getJSONObject(key));
			}
		}
		return toBeMerged;
	}

	/**
	 * Each loader reads required keys with the throwing getters, so a missing key raises
	 * JSONException and leaves the later sections unapplied.
	 */
	private void applySettings(JSONObject settings) throws JSONException {

		loadGeneral(settings);
		loadEditor(settings.getJSONObject("editor"));
		loadKeyboard(settings.getJSONObject("keyboard"));
		loadAndroidBuild(settings.getJSONObject("androidbuild"));
	}

	/**
	 * Finds the first node keyed root in a depth-first walk and stores newItem in that node's
	 * items object under newItem's name, replacing any item of the same name. Returns null and
	 * changes nothing if root is absent; nothing reaches disk until save.
	 */
	public JSONObject putItem(String root, JSONObject newItem)
			throws JSONException {
		JSONObject obj = findByKey(root, settings);

		if (obj != null)
			obj.getJSONObject("items").put(newItem.getString("name"), newItem);
		return obj;
	}

	/**
	 * Finds the object holding item and the key it sits under, then removes that key. Both
	 * searches compare with equals in the same depth-first order, so the key found belongs to the
	 * parent found.
	 */
	public JSONObject removeItem(JSONObject item) throws JSONException {
		JSONObject parent = findParent(settings, item);

		parent.remove(findKeyOf(settings, item));
		return parent;
	}

	public JSONObject getItem(String key) throws JSONException {
		return findByKey(key, settings);
	}

	/**
	 * Walks depth-first in names() order and returns the object that directly holds a value equal
	 * to item, or null.
	 */
	private JSONObject findParent(JSONObject node, JSONObject item)
			throws JSONException {
		JSONArray names = node.names();
		for (int i = 0; i < names.length(); i++) {
			Object val = node.get(names.getString(i));
			if (val.equals(item))
				return node;
			else if (val instanceof JSONObject) {
				JSONObject result = findParent((JSONObject) val, item);
				if (result != null)
					return result;
			}
		}
		return null;
	}

	/**
	 * Same walk as findParent, but returns the key of the matching value instead of its holder.
	 */
	private String findKeyOf(JSONObject node, JSONObject item)
			throws JSONException {
		JSONArray names = node.names();
		for (int i = 0; i < names.length(); i++) {
			Object val = node.get(names.getString(i));
			if (val.equals(item))
				return names.getString(i);
			else if (val instanceof JSONObject) {
				String key = findKeyOf((JSONObject) val, item);
				if (key != null)
					return key;
			}
		}
		return null;
	}

	/**
	 * Walks depth-first in names() order, testing each key before descending into its value, and
	 * returns the value of the first key equal to key, or null. The matched value must be a
	 * JSONObject for the cast.
	 */
	private JSONObject findByKey(String key, JSONObject node)
			throws JSONException {
		JSONArray names = node.names();
		JSONObject result;
		for (int i = 0; i < names.length(); i++) {
			Object obj = node.get(names.getString(i));
			if (names.get(i).equals(key))
				return (JSONObject) obj;
			else if (obj instanceof JSONObject) {
				result = findByKey(key, (JSONObject) obj);
				if (result != null)
					return result;
			}
		}
		return null;
	}

	/**
	 * Top-level flags plus the FTP list; each flag is the "value" of the object named by its key.
	 */
	private void loadGeneral(JSONObject settings) throws JSONException {
		regexSearch = settings.getJSONObject("regexSearch").getBoolean("value");
		systemBrowser = settings.getJSONObject("systembrowser").getBoolean(
				"value");
		loadFtpServers(settings.getJSONObject("ftp").getJSONObject("items"));
		dimDisplay = settings.getJSONObject("dimdisplay").getBoolean("value");
	}

	/**
	 * Reads the editing and menu shortcut groups under items, then the system keyboard flag stored
	 * beside them.
	 */
	private void loadKeyboard(JSONObject jsonObject) throws JSONException {
		loadEditingKeys(jsonObject.getJSONObject("items")
				.getJSONObject("editing").getJSONObject("items"));
		loadMenuKeys(jsonObject.getJSONObject("items").getJSONObject("menu")
				.getJSONObject("items"));
		systemKeyboard = jsonObject.getJSONObject("items")
				.getJSONObject("systemkeyboard").getBoolean("value");

	}

	/**
	 * Menu shortcuts; each value must be a hex string in the form KeyBinding(String) parses.
	 */
	private void loadMenuKeys(JSONObject jsonObject) throws JSONException {
		openFile = new KeyBinding(jsonObject.getJSONObject("openfile")
				.getString("value"));
		saveFile = new KeyBinding(jsonObject.getJSONObject("savefile")
				.getString("value"));
		closeFile = new KeyBinding(jsonObject.getJSONObject("closefile")
				.getString("value"));
		changeFile = new KeyBinding(jsonObject.getJSONObject("changefile")
				.getString("value"));
		search = new KeyBinding(jsonObject.getJSONObject("search").getString(
				"value"));
		replaceAll = new KeyBinding(jsonObject.getJSONObject("replaceall")
				.getString("value"));
		showTasks = new KeyBinding(jsonObject.getJSONObject("showtasks")
				.getString("value"));
		showCompilation = new KeyBinding(jsonObject.getJSONObject(
				"showcompilation").getString("value"));
		gotoLine = new KeyBinding(jsonObject.getJSONObject("gotoline")
				.getString("value"));
		run = new KeyBinding(jsonObject.getJSONObject("run").getString("value"));

	}

	/**
	 * Editing shortcuts; every key read here is required.
	 */
	private void loadEditingKeys(JSONObject jsonObject) throws JSONException {
		moveLineUp = new KeyBinding(jsonObject.getJSONObject("movelineup")
				.getString("value"));
		moveLineDown = new KeyBinding(jsonObject.getJSONObject("movelinedown")
				.getString("value"));
		duplicateLine = new KeyBinding(jsonObject.getJSONObject("duplicateline")
				.getString("value"));
		deleteLine = new KeyBinding(jsonObject.getJSONObject("deleteline")
				.getString("value"));
		copyText = new KeyBinding(jsonObject.getJSONObject("copytext")
				.getString("value"));
		cut = new KeyBinding(jsonObject.getJSONObject("cut")
				.getString("value"));
		copyLine = new KeyBinding(jsonObject.getJSONObject("copyline")
				.getString("value"));
		copyWord = new KeyBinding(jsonObject.getJSONObject("copyword")
				.getString("value"));
		paste = new KeyBinding(jsonObject.getJSONObject("paste").getString("value"));

		replaceWord = new KeyBinding(jsonObject.getJSONObject("replaceword").getString(
				"value"));
		undo = new KeyBinding(jsonObject.getJSONObject("undo").getString("value"));
		redo = new KeyBinding(jsonObject.getJSONObject("redo").getString("value"));
		paste = new KeyBinding(jsonObject.getJSONObject("paste").getString("value"));
		pageUp = new KeyBinding(jsonObject.getJSONObject("pgup").getString("value"));
		pageDown = new KeyBinding(jsonObject.getJSONObject("pgdown").getString("value"));
		home = new KeyBinding(jsonObject.getJSONObject("home").getString("value"));
		end = new KeyBinding(jsonObject.getJSONObject("end").getString("value"));
		selectAll = new KeyBinding(jsonObject.getJSONObject("selectAll").getString("value"));
	}

	private void loadAndroidBuild(JSONObject jsonObject) throws JSONException {
		loadKeystore(jsonObject.getJSONObject("items")
				.getJSONObject("keystore"));
	}

	/**
	 * Takes the keystore node and steps into its items; the password is kept as stored and decoded
	 * only in getKeystorePassword.
	 */
	private void loadKeystore(JSONObject items) throws JSONException {
		items = items.getJSONObject("items");
		keystoreFile = items.getJSONObject("file").getString("value");
		keystorePassword = items.getJSONObject("password").getString("value");
	}

	/**
	 * Rebuilds the list from scratch, so a list returned earlier by getFtpServers does not see the
	 * change. Only child objects whose type is "menu" become servers, each named by its key;
	 * non-object values and children of other types are skipped.
	 */
	private void loadFtpServers(JSONObject ftps) throws JSONException {
		ftpServers = new ArrayList<AppSettings.FtpServer>();
		JSONArray names = ftps.names();
		for (int i = 0; i < names.length(); i++) {
			String key = names.getString(i);
			Object obj = ftps.get(key);

			if (obj instanceof JSONObject) {
				JSONObject ftp = (JSONObject) obj;

				if (ftp.getString("type").equals("menu")) {
					FtpServer server = new FtpServer();
					server.setHost(ftp.getJSONObject("items")
							.getJSONObject("host").getString("value"));
					server.setUser(ftp.getJSONObject("items")
							.getJSONObject("user").getString("value"));
					server.setPassword(ftp.getJSONObject("items")
							.getJSONObject("password").getString("value"));
					server.setDirectory(ftp.getJSONObject("items")
							.getJSONObject("directory").getString("value"));

					server.setBinary(ftp.getJSONObject("items")
							.getJSONObject("binary").getBoolean("value"));

					server.setName(key);

					ftpServers.add(server);
				}

			}
		}
	}

	/**
	 * Syntax colors load first. Color.parseColor throws IllegalArgumentException on a malformed
	 * color, which escapes this method as a non-JSON exception.
	 */
	private void loadEditor(JSONObject editor) throws JSONException {
		JSONObject items = editor.getJSONObject("items");

		loadSyntax(items);
		textSize = items.getJSONObject("textSize").getInt("value");
		background = Color.parseColor(items.getJSONObject("background")
				.getString("value"));
		activeLineColor = Color.parseColor(items.getJSONObject("activelinecolor").getString("value"));
		cursorColor = Color.parseColor(items.getJSONObject("cursorcolor")
				.getString("value"));
		autoComplete = items.getJSONObject("autocomplete").getBoolean("value");
		autoCompleteTime = items.getJSONObject("autocompletetime").getInt(
				"value");
	}

	/**
	 * Compares key against the raw hex value string of every editing and menu shortcut, so key
	 * must use the stored format. Returns false on the first match and true otherwise, including
	 * when any lookup throws.
	 */
	public boolean isKeyFree(String key) {
		try {
			JSONObject edit = settings.getJSONObject("keyboard")
					.getJSONObject("items").getJSONObject("editing")
					.getJSONObject("items");
			JSONObject menu = settings.getJSONObject("keyboard")
					.getJSONObject("items").getJSONObject("menu")
					.getJSONObject("items");

			JSONArray names = edit.names();
			JSONArray menuNames = menu.names();

			for (int i = 0; i < names.length(); i++) {
				if (edit.getJSONObject((String) names.get(i)).getString("value")
						.equals(key))
					return false;
			}

			for (int i = 0; i < menuNames.length(); i++) {
				if (menu.getJSONObject((String) menuNames.get(i))
						.getString("value").equals(key))
					return false;
			}

		} catch (Exception e) {

		}
		return true;
	}

	/**
	 * Raises autocompletetime to at least 300 in the tree before writing: 150 becomes 300, 500 is
	 * kept. The file is written before applySettings, so if applying throws, the file is already
	 * saved but no listener is called.
	 */
	public void save() throws JSONException {
		if (settings.getJSONObject("editor").getJSONObject("items")
				.getJSONObject("autocompletetime").getInt("value") < 300)
			settings.getJSONObject("editor").getJSONObject("items")
					.getJSONObject("autocompletetime").put("value", 300);

		FileUtils.writePrivateFile(AnacodeActivity.getInstance(),
				"settings_modified.json", settings.toString());
		applySettings(settings);

		// Listeners run synchronously, after the fields already hold the new values.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onSettingsChanged();
		}

	}

	public void addListener(SettingsListener l) {
		listeners.add(l);
	}

	private void loadSyntax(JSONObject items) throws JSONException {
		JSONObject syntax = items.getJSONObject("syntax");
		syntax = syntax.getJSONObject("items");
		// CSS is loaded before the copies at the end, so HTML receives the CSS colors just read.
		cKeywords = loadSyntaxColors(syntax.getJSONObject("C/C++")
				.getJSONObject("items"), cColors);
		htmlKeywords = loadSyntaxColors(syntax.getJSONObject("HTML/XML")
				.getJSONObject("items"), htmlColors);
		javaKeywords = loadSyntaxColors(syntax.getJSONObject("JAVA")
				.getJSONObject("items"), javaColors);
		cssKeywords = loadSyntaxColors(syntax.getJSONObject("CSS")
				.getJSONObject("items"), cssColors);
		phpKeywords = loadSyntaxColors(syntax.getJSONObject("PHP")
				.getJSONObject("items"), phpColors);
		// Makefile colors are filled, but its keyword list is not kept.
		loadSyntaxColors(syntax.getJSONObject("Makefile").getJSONObject(
				"items"), makefileColors);

		// HTML uses the CSS colors for embedded styles
		htmlColors.setColor(TokenType.CSSCLASS,cssColors.getColor(TokenType.CSSCLASS));
		htmlColors.setColor(TokenType.CSSID,cssColors.getColor(TokenType.CSSID));
		htmlColors.setColor(TokenType.CSSVALUE,cssColors.getColor(TokenType.CSSVALUE));
	}

	/**
	 * COMMENT, TEXT and the keywords array are required. Every other token color is set only if
	 * its key exists, so an absent key leaves the color already in the map. Returns the keyword
	 * list.
	 */
	private String[] loadSyntaxColors(JSONObject syntax, ColorMap colors)
			throws JSONException {
		colors.setColor(COMMENT,
				Color.parseColor(syntax.getJSONObject("COMMENT").getString("value")));
		colors.setColor(TEXT,
				parseColor(syntax.getJSONObject("TEXT").getString("value")));
		
		if (syntax.has("KEYWORD"))
			colors.setColor(KEYWORD, parseColor(syntax
					.getJSONObject("KEYWORD").getString("value")));
		if (syntax.has("SYMBOL"))
			colors.setColor(SYMBOL, parseColor(syntax.getJSONObject("SYMBOL")
					.getString("value")));
		if (syntax.has("STRING"))
			colors.setColor(STRING, parseColor(syntax.getJSONObject("STRING")
					.getString("value")));
		if (syntax.has("NUMBER"))
			colors.setColor(NUMBER, parseColor(syntax.getJSONObject("NUMBER")
					.getString("value")));
		if (syntax.has("MACRO"))
			colors.setColor(MACRO, parseColor(syntax.getJSONObject("MACRO")
					.getString("value")));
		// CSS class and id colors are read from the keys CLASSES and IDS.
		if (syntax.has("CLASSES"))
			colors.setColor(CSSCLASS,
					Color.parseColor(syntax.getJSONObject("CLASSES").getString("value")));
		
		if (syntax.has("IDS"))
			colors.setColor(CSSID,
					Color.parseColor(syntax.getJSONObject("IDS").getString("value")));
		
		if (syntax.has("CSSVALUE"))
			colors.setColor(CSSVALUE,
					Color.parseColor(syntax.getJSONObject("CSSVALUE").getString("value")));
		
		if (syntax.has("XMLTAG"))
			colors.setColor(XMLTAG,
					Color.parseColor(syntax.getJSONObject("XMLTAG").getString("value")));
		
		if (syntax.has("XMLCOMMENT"))
			colors.setColor(XMLCOMMENT,
					Color.parseColor(syntax.getJSONObject("XMLCOMMENT").getString("value")));
		if (syntax.has("XMLATTRIBUTE"))
			colors.setColor(XMLATTRIBUTE,
					Color.parseColor(syntax.getJSONObject("XMLATTRIBUTE").getString("value")));
		
		if (syntax.has("PHPVAR"))
			colors.setColor(PHPVAR,
					Color.parseColor(syntax.getJSONObject("PHPVAR").getString("value")));
		
		if (syntax.has("TARGET"))
			colors.setColor(TARGET,
					Color.parseColor(syntax.getJSONObject("TARGET").getString("value")));
		
		if (syntax.has("ASSIGNEDVAR"))
			colors.setColor(ASSIGNEDVAR,
					Color.parseColor(syntax.getJSONObject("ASSIGNEDVAR").getString("value")));
		
		if (syntax.has("USEVAR"))
			colors.setColor(USEVAR,
					Color.parseColor(syntax.getJSONObject("USEVAR").getString("value")));
		
		return toStringArray(syntax.getJSONObject("keywords").getJSONArray(
				"items"));
	}

	/**
	 * Every element must be a String, or the cast throws.
	 */
	private String[] toStringArray(JSONArray array) throws JSONException {
		String[] val = new String[array.length()];
		for (int i = 0; i < array.length(); i++)
			val[i] = (String) array.get(i);
		return val;
	}

	public ColorMap getHtmlColors() {
		return htmlColors;
	}

	public String[] getHtmlKeywords() {
		return htmlKeywords;
	}

	public ColorMap getJavaColors() {
		return javaColors;
	}

	public String[] getJavaKeywords() {
		return javaKeywords;
	}

	public ColorMap getCColors() {
		return cColors;
	}

	public String[] getCKeywords() {
		return cKeywords;
	}

	public ColorMap getCssColors() {
		return cssColors;
	}

	public String[] getCssKeywords() {
		return cssKeywords;
	}

	public ColorMap getPhpColors() {
		return phpColors;
	}

	public String[] getPhpKeywords() {
		return phpKeywords;
	}

	public ColorMap getMakefileColors() {
		return makefileColors;
	}

	public int getTextSize() {
		return this.textSize;
	}

	public int getBackground() {
		return this.background;
	}

	public int getActiveLineColor() {
		return this.activeLineColor;
	}

	public int getCursorColor() {
		return this.cursorColor;
	}

	public boolean isRegexSearch() {
		return regexSearch;
	}

	public boolean isAutoComplete() {
		return autoComplete;
	}

	public int getAutoCompleteTime() {
		return autoCompleteTime;
	}

	/**
	 * Returns the live tree, not a copy; changes made through it reach the typed fields only after
	 * save.
	 */
	public JSONObject getSettings() {
		return settings;
	}

	/**
	 * A key code plus a modifier value; a binding matches only when both are equal.
	 */
	public static class KeyBinding {
		public int keyCode;
		public int modifiers;

		public KeyBinding(int keyCode, int modifiers) {
			this.keyCode = keyCode;
			this.modifiers = modifiers;
		}

		// the first 8 hex digits hold the key code, the rest the modifiers
		public KeyBinding(String hex) {
			// Example: "0000001d00001000" gives keyCode 0x1d = 29 and modifiers 0x1000 = 4096. A
			// string shorter than 8 characters throws from substring.
			this.keyCode = Integer.parseInt(hex.substring(0, 8), 16);
			this.modifiers = Integer.parseInt(hex.substring(8), 16);
		}

		/**
		 * Modifiers are compared as a whole, so holding an extra modifier makes the binding fail.
		 */
		public boolean matches(int keyCode, int modifiers) {
			return modifiers == this.modifiers && keyCode == this.keyCode;
		}
	}

	public ArrayList<FtpServer> getFtpServers() {
		return ftpServers;
	}

	public boolean isSystemBrowser() {
		return systemBrowser;
	}
	
	public boolean isSystemKeyboard() {
		return systemKeyboard;
	}

	public boolean isDimDisplay(){
		return dimDisplay;
	}
	
	/**
	 * Called by save after the settings are written and re-applied.
	 */
	public interface SettingsListener {
		public void onSettingsChanged();
	}

	public KeyBinding getMoveLineUp() {
		return this.moveLineUp;
	}

	public KeyBinding getMoveLineDown() {
		return this.moveLineDown;
	}

	public KeyBinding getDuplicateLine() {
		return this.duplicateLine;
	}
	
	public KeyBinding getDeleteLine() {
		return this.deleteLine;
	}
	
	public KeyBinding getCut() {
		return this.cut;
	}

	public KeyBinding getCopyText() {
		return this.copyText;
	}

	public KeyBinding getCopyLine() {
		return this.copyLine;
	}

	public KeyBinding getCopyWord() {
		return this.copyWord;
	}

	public KeyBinding getPaste() {
		return this.paste;
	}

	public KeyBinding getReplaceWord() {
		return this.replaceWord;
	}

	public KeyBinding getUndo() {
		return this.undo;
	}

	public KeyBinding getRedo() {
		return this.redo;
	}

	public KeyBinding getSearch() {
		return this.search;
	}

	public KeyBinding getReplaceAll() {
		return this.replaceAll;
	}

	public KeyBinding getShowTasks() {
		return showTasks;
	}

	public KeyBinding getShowCompilation() {
		return showCompilation;
	}

	public KeyBinding getGotoLine() {
		return gotoLine;
	}

	
	public KeyBinding getChangeFile() {
		return changeFile;
	}

	public KeyBinding getPageUp() {
		return pageUp;
	}

	public KeyBinding getPageDown() {
		return pageDown;
	}

	public KeyBinding getHome() {
		return home;
	}

	public KeyBinding getEnd() {
		return end;
	}

	public KeyBinding getSelectAll() {
		return selectAll;
	}

	public KeyBinding getOpenFile() {
		return openFile;
	}

	public KeyBinding getSaveFile() {
		return saveFile;
	}

	public KeyBinding getCloseFile() {
		return closeFile;
	}

	public KeyBinding getRun() {
		return run;
	}

	public String getKeystoreFile(){
		return keystoreFile;
	}
	
	// the password is stored encrypted, as the settings text rows store passwords
	public String getKeystorePassword(){
		// Null and empty values skip decryption and are returned unchanged.
		return keystorePassword != null && !keystorePassword.isEmpty() ? NHelper.decrypt(keystorePassword) : keystorePassword;
	}


	/**
	 * Holder for one server, filled by loadFtpServers from one "menu" node; name is that node's
	 * key.
	 */
	public static class FtpServer {
		private String password;
		private boolean binary;
		private String host;
		private String user;

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		// the password is stored encrypted
		public String getPassword() {
			// An empty stored password yields an empty string without calling decrypt.
			return !password.isEmpty() ? NHelper.decrypt(password) : "";
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public boolean isBinary() {
			return binary;
		}

		public void setBinary(boolean binary) {
			this.binary = binary;
		}

		public String getDirectory() {
			return directory;
		}

		public void setDirectory(String directory) {
			this.directory = directory;
		}

		private String directory;
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

	}

}
