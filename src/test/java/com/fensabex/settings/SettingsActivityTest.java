/*
 * Opens the main activity through the test host, then the settings activity, and drives its list
 * of rows by name the way a user would. Tapping a row opens the next level of rows in the fragment
 * held in settingsContainer, flips a value, or shows a dialog that enter fills and confirms. Each
 * test then checks the settings object held by the main activity, the JSON written to
 * settings_modified.json, or the UI the setting controls. Every step ends with idle so posted work
 * and fragment transactions have run before the next lookup.
 */
package com.fensabex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.AnacodeHost;
import com.fensabex.anacode.Explorer;
import com.fensabex.anacode.R;
import com.fensabex.anacode.exception.Inventory;
import com.fensabex.anacode.exception.Purchase;
import com.fensabex.editor.FileUtils;
import com.fensabex.highlight.TextEditor;
import com.fensabex.jni.NHelper;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen driven row by row: each change is saved and applied at once. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AnacodeActivity main;
	private SettingsActivity screen;

	@Before
	public void open() {
		// Main comes first: the screen's changes are read back through main's settings.
		main = AnacodeHost.start();
		screen = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
		idle();
	}

	private void idle() {
		// Looper, pending fragment transactions, looper again: a tap posts work that commits a
		// transaction, and the new fragment can post more.
		ShadowLooper.idleMainLooper();
		screen.getFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper();
	}

	private AppSettings settings() {
		return main.getSettings();
	}

	private ListView list() {
		// The fragment is replaced at each level, so the list is looked up fresh each time rather
		// than kept.
		return ((SettingsFragment) screen.getFragmentManager().findFragmentById(R.id.settingsContainer)).getListView();
	}

	/**
	 * Rows are JSON objects matched on their "name"; the first match wins and a missing row fails
	 * the test.
	 */
	private int row(String name) {
		ListView l = list();
		for (int i = 0; i < l.getCount(); i++)
			if (((JSONObject) l.getItemAtPosition(i)).optString("name").equals(name))
				return i;
		throw new AssertionError("no row " + name);
	}

	private void tap(String... path) {
		for (String name : path) {
			ListView l = list();
			int p = row(name);
			// A row view is built from the adapter so the click goes through the list's item
			// listener like a real tap; each name in path is looked up in the list shown after the
			// previous tap.
			l.performItemClick(l.getAdapter().getView(p, null, l), p, p);
			idle();
		}
	}

	/** What Activity.onBackPressed does first (Robolectric's shadow only finishes). */
	private void back() {
		// Fails if there is no level to pop, so calling it at the root is an error.
		assertTrue(screen.getFragmentManager().popBackStackImmediate());
		idle();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Fills the latest dialog's field and presses OK.
	 */
	private void enter(int fieldId, String text) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(fieldId)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private JSONObject saved() throws Exception {
		return new JSONObject(FileUtils.readPrivateFile(main, "settings_modified.json"));
	}

	/**
	 * Walks the saved tree: a node that has "items" but not the key itself is entered through its
	 * items, so "ftp", "home", "password" reaches a server stored inside the ftp items.
	 */
	private JSONObject node(JSONObject tree, String... path) throws Exception {
		for (String key : path)
			tree = tree.has("items") && !tree.has(key) ? tree.getJSONObject("items").getJSONObject(key) : tree.getJSONObject(key);
		return tree;
	}

	@Test
	public void menuRowOpensItsLevelAndBackReturns() {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		// The menu item starts the settings activity; the rest of the test uses the screen built
		// in open.
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		int rootRows = list().getCount();
		tap("Editor");
		row("Text size");
		tap("Syntax colors");
		row("Makefile");
		back();
		row("Text size");
		back();
		assertEquals(rootRows, list().getCount());
		row("Keyboard");
	}

	@Test
	public void booleanRowsToggleAndApply() throws Exception {
		Menu menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		// The edit item is hidden while the system keyboard is off; after the toggle the same menu
		// shows it without another prepare call.
		assertFalse(menu.findItem(R.id.menu_edit).isVisible());
		tap("Keyboard", "Use system keyboard");
		assertTrue(settings().isSystemKeyboard());
		assertTrue(node(saved(), "keyboard", "systemkeyboard").getBoolean("value"));
		assertTrue(menu.findItem(R.id.menu_edit).isVisible());
		back();
		// Boolean rows change in place and open no level, so these three are tapped at the root in
		// one go; Autocomplete starts on and this tap turns it off.
		tap("Regular expression search", "Run in system browser", "Dim display while building");
		assertTrue(settings().isRegexSearch() && settings().isSystemBrowser() && settings().isDimDisplay());
		tap("Editor", "Autocomplete");
		assertFalse(settings().isAutoComplete());
		assertFalse(node(saved(), "editor", "autocomplete").getBoolean("value"));
	}

	@Test
	public void integerRowTakesThePickedNumber() throws Exception {
		tap("Editor", "Text size");
		enter(R.id.intValueEt, "20");
		assertEquals(20, settings().getTextSize());
		assertEquals(20, node(saved(), "editor", "textSize").getInt("value"));
		// Line height is the text size scaled by display density, truncated, plus 4; at density
		// 1.0 that is 24.
		assertEquals((int) (20 * main.getResources().getDisplayMetrics().density) + 4, TextEditor.getInstance().getLineHeight());
	}

	@Test
	public void colorRowTakesThePickedColour() throws Exception {
		tap("Editor", "Background");
		AlertDialog d = dialog();
		View square = d.findViewById(R.id.ambilwarna_viewSatBri);
		// The square must be laid out so the touch lands on its real bottom edge.
		assertTrue(square.getMeasuredHeight() > 0);
		long t = SystemClock.uptimeMillis();
		// A touch at x 0 and the bottom of the saturation/brightness square picks black.
		square.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, square.getMeasuredHeight(), 0));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Color.BLACK, settings().getBackground());
		// Colours are saved as "#AARRGGBB" strings.
		assertEquals("#FF000000", node(saved(), "editor", "background").getString("value"));
		assertEquals(Color.BLACK, ((ColorDrawable) main.getEditor().getBackground()).getColor());
	}

	@Test
	public void ftpServerIsAddedWithItsEncryptedPasswordAndRemoved() throws Exception {
		// The new server's name becomes its row; Host and Password are then tapped inside that
		// server's level without going back.
		tap("FTP servers", "Add FTP server");
		enter(R.id.textValueEt, "home");
		tap("home", "Host");
		enter(R.id.textValueEt, "ftp.example.org");
		tap("Password");
		enter(R.id.textValueEt, "s3cret");
		AppSettings.FtpServer server = settings().getFtpServers().get(0);
		assertEquals("home", server.getName());
		assertEquals("ftp.example.org", server.getHost());
		assertEquals("s3cret", server.getPassword());
		// Memory holds the plain password while the saved file holds something else.
		assertNotEquals("s3cret", node(saved(), "ftp", "home", "password").getString("value"));

		back();
		ListView l = list();
		int p = row("home");
		// A long click returns true and asks for confirmation; confirming removes the server from
		// memory and from the saved items, and the add row stays.
		assertTrue(l.getOnItemLongClickListener().onItemLongClick(l, null, p, p));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(settings().getFtpServers().isEmpty());
		assertFalse(node(saved(), "ftp").getJSONObject("items").has("home"));
		row("Add FTP server");
	}

	@Test
	public void shortcutRowTakesAFreeKeyAndRefusesATakenOne() throws Exception {
		tap("Keyboard", "Editing shortcuts", "Undo");
		EditText field = (EditText) dialog().findViewById(R.id.shortcutValueEt);
		// Ctrl+C is already bound, so confirming shows the taken-key alert and Undo keeps Ctrl+Z.
		field.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Shortcut already taken. Please choose a different one.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertMessageTV)).getText().toString());
		assertTrue(settings().getUndo().matches(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON));

		tap("Undo");
		field = (EditText) dialog().findViewById(R.id.shortcutValueEt);
		// F1 with no modifier is free, so it is accepted; once stored, that key counts as taken.
		field.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, 0, 0));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(settings().getUndo().matches(KeyEvent.KEYCODE_F1, 0));
		assertFalse(settings().isKeyFree(node(saved(), "keyboard", "editing", "undo").getString("value")));
	}

	@Test
	public void keystoreRowsPickCreateAndFeedTheKeystoreLoad() throws Exception {
		File folder = tmp.newFolder("keys");
		tap("Android build", "Keystore", "Keystore file");
		ShadowActivity shadow = shadowOf(screen);
		// The file row opens the explorer for a result, picking a file rather than a folder; the
		// returned path travels in the "data" extra and need not exist.
		Intent explorer = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Explorer.class.getName(), explorer.getComponent().getClassName());
		assertFalse(explorer.getBooleanExtra("folderDialog", true));
		shadow.receiveResult(explorer, SettingsActivity.RESULT_OK,
				new Intent().putExtra("data", new File(folder, "old.keystore").getPath()));
		idle();
		assertEquals(new File(folder, "old.keystore").getPath(), settings().getKeystoreFile());

		// the dialog starts in the folder of the current keystore file
		tap("Create new keystore");
		AlertDialog d = dialog();
		// The path view's tag carries the starting folder.
		assertEquals(folder.getPath(), d.findViewById(R.id.pathTv).getTag());
		((EditText) d.findViewById(R.id.keystoreNameEt)).setText("release");
		((EditText) d.findViewById(R.id.keystorePasswordEt)).setText("storepw");
		((EditText) d.findViewById(R.id.aliasEt)).setText("mykey");
		((EditText) d.findViewById(R.id.ownerEt)).setText("Me");
		((EditText) d.findViewById(R.id.validityEt)).setText("25");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The new keystore is named after the name field plus ".keystore" and becomes the current
		// file, its password saved encrypted.
		assertEquals(new File(folder, "release.keystore").getPath(), settings().getKeystoreFile());
		assertEquals("storepw", settings().getKeystorePassword());
		assertNotEquals("storepw", node(saved(), "androidbuild", "keystore", "password").getString("value"));

		// the password row stores it encrypted too; signApk hands file and password to loadKeyStore
		tap("Keystore password");
		enter(R.id.textValueEt, "storepw");
		// Export APK is paid: the test's own purchase opens its gate, which hands on to signApk
		Inventory inv = new Inventory();
		inv.addPurchase(new Purchase("fensabex.android"));
		// The purchase is granted, the gated call made, then an empty inventory flushed so no
		// purchase outlives this test.
		NHelper.flush(inv);
		NHelper.setOption("");
		NHelper.flush(new Inventory());
		idle();
		// The alias dialog lists the alias created above, and the stored key opens with its
		// password.
		assertEquals("mykey", ((ListView) dialog().findViewById(R.id.listContent)).getItemAtPosition(0));
		assertEquals(Collections.singletonList("mykey"), Collections.list(FileUtils.keyStoreAliases()));
		assertNotNull(FileUtils.getPrivateKey("mykey", "storepw"));
	}

	@Test
	public void newDefaultKeysAreMergedAfterAnUpdate() throws Exception {
		JSONObject old = new JSONObject(FileUtils.readAssetAsString(main, "settings.json"));
		// An older settings file: the asset defaults without "dimdisplay" and with a user text
		// size of 31.
		old.remove("dimdisplay");
		node(old, "editor", "textSize").put("value", 31);
		FileUtils.writePrivateFile(main, "settings_modified.json", old.toString());
		File file = new File(main.getFilesDir(), "settings_modified.json");
		File apk = new File(main.getApplicationInfo().sourceDir);
		// Dated one minute before the installed APK file.
		file.setLastModified(apk.lastModified() - 60000);
		AppSettings updated = new AppSettings(main);
		// Loading keeps the user value and writes the missing default key to the saved file.
		assertEquals(31, updated.getTextSize());
		assertTrue(saved().has("dimdisplay"));
	}
}
