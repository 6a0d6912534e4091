/*
 * Robolectric tests that drive AnacodeActivity's file handling through its menu, its dialogs, the
 * Explorer activity, the drawer and the bridge's static call-backs. Each test starts a fresh
 * activity, resets purchases to none and writes two fixture files, a.html and sub/b.cpp, under j8
 * in external storage. Helpers find the newest showing dialog by view id or by message text, click
 * menu items, and tap rows in an Explorer built from the last started intent. They idle the main
 * looper after each action so posted work runs before the assertions.
 */
package com.fensabex.anacode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import app.bridge.AnacodeBridge;
import com.fensabex.anacode.OpenFileManager.OpenFile;
import com.fensabex.anacode.exception.Inventory;
import com.fensabex.anacode.exception.Purchase;
import com.fensabex.controls.text.SyntaxEditor.SyntaxLanguage;
import com.fensabex.dialogs.DialogHelper;
import com.fensabex.jni.NHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Files: new, open, save, save as, the drawer, restart, the bridge call-backs and exit. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	private AnacodeActivity activity;
	/**
	 * The fixture folder and its two files; setUp rewrites them so a and b start each test with
	 * known text.
	 */
	private File dir, a, b;

	@Before
	public void setUp() throws Exception {
		activity = AnacodeHost.start();
		NHelper.flush(new Inventory()); // unpaid, whatever an earlier test bought
		dir = new File(Environment.getExternalStorageDirectory(), "j8");
		a = write("a.html", "<p>a</p>\n");
		b = write("sub/b.cpp", "int b;\n");
	}

	private File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		// mkdirs creates the sub folder for b.cpp and just returns false when the folder already
		// exists.
		f.getParentFile().mkdirs();
		// Files.write replaces any earlier content, so repeated setUp calls restore the fixture
		// text.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The newest showing dialog holding a view with this id, or saying this text. */
	private static Dialog dialog(int id, String text) {
		// Idles first so that dialogs posted by the last action are already shown when the list is
		// read.
		ShadowLooper.idleMainLooper();
		List<Dialog> all = ShadowDialog.getShownDialogs();
		// Walks from the newest shown dialog backwards, so when several match the latest wins;
		// dialogs no longer showing are skipped.
		for (int i = all.size() - 1; i >= 0; i--) {
			Dialog d = all.get(i);
			if (!d.isShowing()) continue;
			// Callers search either by id with a null text or by text with id 0.
			if (text == null && d.findViewById(id) != null) return d;
			TextView m = d.findViewById(android.R.id.message), t = d.findViewById(R.id.alertMessageTV);
			// Joins the platform message view and the app's own alert message view, each empty
			// when absent, so text in either one matches; containment lets callers pass only part
			// of a message.
			if (text != null && ((m != null ? m.getText() : "") + "" + (t != null ? t.getText() : "")).contains(text)) return d;
		}
		return null;
	}

	/**
	 * Presses Yes or No on the alert whose message contains the text, then idles so the click's
	 * follow-up runs.
	 */
	private void yes(String text, boolean yes) {
		((AlertDialog) dialog(0, text)).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		ShadowLooper.idleMainLooper();
	}

	/** menu_new, then a tap on each row. */
	private Dialog newRow(int... rows) {
		// Rows are clicked in order, so a row that opens a second level, such as C/C++, is
		// followed by a row inside it.
		menu(R.id.menu_new);
		// The new-file dialog is recognised by its HTML/XML row.
		Dialog d = dialog(R.id.htmlXmlLl, null);
		for (int row : rows) d.findViewById(row).performClick();
		ShadowLooper.idleMainLooper();
		return d;
	}

	/**
	 * Returns the drawable resource the icon was created from, which tells a locked icon from an
	 * unlocked one.
	 */
	private static int icon(Dialog d, int id) {
		return shadowOf(((ImageView) d.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The Explorer the last menu item started. */
	private Explorer explorer() {
		// Takes the last started intent and builds a real Explorer from it, so the test can drive
		// the file browser.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(Explorer.class, intent).setup().get();
	}

	private static ViewGroup layout(Explorer ex) {
		// The first child of the content frame is the Explorer's root layout.
		return (ViewGroup) ((ViewGroup) ex.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void tap(Explorer ex, String name) {
		// The file list is taken to be the root layout's last child.
		ListView list = (ListView) layout(ex).getChildAt(layout(ex).getChildCount() - 1);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are matched by equality with the name; folders carry a trailing slash, as in
			// j8/.
			if (list.getItemAtPosition(i).equals(name)) {
				shadowOf(list).performItemClick(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// fail throws, so a name that is not listed stops the test here.
		fail(name + " not listed");
	}

	private void edit(String text) {
		// insertText at offset 0 puts the text at the start; the assertion makes sure the buffer
		// really became modified before later save or close steps.
		activity.insertText(text, 0);
		assertTrue(activity.getCurrentFile().isModified());
	}

	@Test
	public void newFileOfEachTypeAndPaidRows() {
		// Tapping the HTML row creates the buffer and closes the dialog; the lock icons are then
		// read from that same dialog object.
		Dialog d = newRow(R.id.htmlXmlLl);
		assertEquals(R.drawable.file_java_locked, icon(d, R.id.javaIv));
		assertEquals(R.drawable.file_php_locked, icon(d, R.id.phpIv));
		assertEquals(R.drawable.file_css_locked, icon(d, R.id.cssIv));
		assertFalse(d.isShowing());
		assertTrue(activity.getEditor().getText().startsWith("<html>"));
		newRow(R.id.javascriptLl);
		assertEquals(SyntaxLanguage.JAVASCRIPT, activity.getCurrentFile().getType());
		newRow(R.id.ccppLl, R.id.cppFileLl);
		assertTrue(activity.getEditor().getText().startsWith("#include <stdio.h>"));
		newRow(R.id.ccppLl, R.id.makeFileLl);
		assertTrue(activity.getEditor().getText().startsWith("SHELL="));
		assertEquals(SyntaxLanguage.MAKEFILE, activity.getCurrentFile().getType());
		// Five buffers: the initial one plus the HTML, JavaScript, C++ and Makefile buffers.
		assertEquals(5, activity.getFileList().getFiles().size());

		// unpaid: CSS and PHP are refused with the purchase dialog
		for (int row : new int[] { R.id.cssLl, R.id.phpLl }) {
			// Each refused row leaves the Makefile as the current buffer and shows the purchase
			// dialog, which is dismissed before the next row.
			newRow(row);
			assertEquals(SyntaxLanguage.MAKEFILE, activity.getCurrentFile().getType());
			assertNotNull(dialog(R.id.buyAndroidBtn, null));
			dialog(R.id.buyAndroidBtn, null).dismiss();
		}
		assertEquals(5, activity.getFileList().getFiles().size());

		// Buying CSS and PHP unlocks only those two rows; Java stays locked, as checked below.
		Inventory inventory = new Inventory();
		inventory.addPurchase(new Purchase("fensabex.css"));
		inventory.addPurchase(new Purchase("fensabex.php"));
		NHelper.flush(inventory);
		d = newRow(R.id.cssLl);
		assertEquals(SyntaxLanguage.CSS, activity.getCurrentFile().getType());
		assertEquals(R.drawable.file_java_locked, icon(d, R.id.javaIv));
		assertNotEquals(R.drawable.file_css_locked, icon(d, R.id.cssIv));
		newRow(R.id.phpLl);
		assertEquals("<?php\n?>\n", activity.getEditor().getText());
		assertNull(dialog(R.id.buyAndroidBtn, null));
		// Puts purchases back to none so later tests in the class start unpaid.
		NHelper.flush(new Inventory());
	}

	@Test
	public void openBrowsesFoldersAndSwitchesToOpenFiles() throws Exception {
		// Folders are entered by their slash-ended names and .. goes up one level; the route ends
		// at sub/b.cpp.
		menu(R.id.menu_open);
		Explorer ex = explorer();
		tap(ex, "j8/");
		tap(ex, "sub/");
		tap(ex, "..");
		tap(ex, "sub/");
		tap(ex, "b.cpp");
		// Picking a file finishes the Explorer, opens the file and attaches the activity's C++
		// parser to the editor.
		assertTrue(ex.isFinishing());
		assertEquals(b.getPath(), activity.getCurrentPath());
		assertEquals("int b;\n", activity.getEditor().getText());
		assertSame(ReflectionHelpers.getField(activity, "cppParser"), ReflectionHelpers.getField(activity.getEditor(), "parser"));
		assertEquals(1, activity.getFileList().getFiles().size()); // the untouched new buffer went

		// Opening a switches to the HTML parser; reopening b later switches back to it rather than
		// adding a third buffer.
		activity.openFile(a.getPath());
		assertSame(ReflectionHelpers.getField(activity, "htmlParser"), ReflectionHelpers.getField(activity.getEditor(), "parser"));
		menu(R.id.menu_open);
		ex = explorer();
		tap(ex, "j8/");
		tap(ex, "sub/");
		tap(ex, "b.cpp");
		assertEquals(b.getPath(), activity.getCurrentPath());
		assertEquals(2, activity.getFileList().getFiles().size());

		// a file deleted after it was listed: an error, nothing opened
		File c = write("c.js", "var c;\n");
		menu(R.id.menu_open);
		ex = explorer();
		tap(ex, "j8/");
		// The file is deleted after the folder was listed, so the tap hits a missing file.
		c.delete();
		tap(ex, "c.js");
		assertNotNull(dialog(0, "Error while opening file"));
		// The error leaves the current file and the buffer count unchanged.
		assertEquals(b.getPath(), activity.getCurrentPath());
		assertEquals(2, activity.getFileList().getFiles().size());
	}

	@Test
	public void saveWritesInPlaceOrAsksForANameOnce() throws Exception {
		activity.openFile(a.getPath());
		edit("<!-- x -->");
		// A file that already has a path is written in place, without starting the Explorer.
		menu(R.id.menu_save);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getEditor().getText(), read(a));
		assertTrue(read(a).startsWith("<!-- x -->"));
		assertFalse(activity.getCurrentFile().isModified());

		// A new buffer has no path, so save opens the Explorer in save mode, passing the
		// language's ordinal as dataType.
		activity.newFile(SyntaxLanguage.JAVASCRIPT);
		edit("var s;");
		menu(R.id.menu_save);
		Explorer ex = explorer();
		assertEquals(SyntaxLanguage.JAVASCRIPT.ordinal(), ex.getIntent().getIntExtra("dataType", -1));
		tap(ex, "j8/");
		tap(ex, "a.html"); // a listed file fills the name field
		// The save bar is the layout's second child: the name field first, then the confirm
		// button.
		ViewGroup bar = (ViewGroup) layout(ex).getChildAt(1);
		EditText name = (EditText) bar.getChildAt(0);
		assertEquals("a.html", name.getText().toString());
		// A blank name is refused with a message; the Explorer stays open and the buffer stays
		// new.
		name.setText(" ");
		bar.getChildAt(1).performClick();
		assertNotNull(dialog(0, "Please enter a file name."));
		assertFalse(ex.isFinishing());
		assertTrue(activity.getCurrentFile().isNew());

		// The buffer's extension is added, so the name script is saved as script.js in the current
		// folder j8.
		name.setText("script");
		bar.getChildAt(1).performClick();
		assertTrue(ex.isFinishing());
		File js = new File(dir, "script.js");
		assertEquals(js.getPath(), activity.getCurrentPath());
		assertEquals(activity.getEditor().getText(), read(js));
		assertFalse(activity.getCurrentFile().isModified());
		// a still holds its earlier save, so save as wrote only the new file.
		assertEquals("<!-- x --><p>a</p>\n", read(a));

		menu(R.id.menu_save); // saved and untouched: nothing to do
		assertNull(shadowOf(activity).getNextStartedActivity());
		menu(R.id.menu_saveas);
		// Save as starts the Explorer even for a saved file, with data set to true.
		assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("data", false));
	}

	@Test
	public void drawerListsSwitchesAndClosesFiles() throws Exception {
		activity.openFile(a.getPath());
		edit("A");
		activity.openFile(b.getPath());
		edit("B");
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Row 1 shows a with a star for unsaved edits and the HTML icon; row 2 shows b's folder
		// path.
		View row = drawer.getAdapter().getView(1, null, drawer);
		assertEquals("a.html *", ((TextView) row.findViewById(R.id.fileNameTv)).getText().toString());
		assertEquals(R.drawable.file_html, shadowOf(row.findViewById(R.id.fileTypeIv).getBackground()).getCreatedFromResId());
		row = drawer.getAdapter().getView(2, null, drawer);
		assertEquals(dir + "/sub", ((TextView) row.findViewById(R.id.drawerPathTv)).getText().toString());

		// Tapping drawer rows switches buffers, and each keeps its own unsaved text.
		shadowOf(drawer).performItemClick(1);
		assertEquals(a.getPath(), activity.getCurrentPath());
		assertEquals("A<p>a</p>\n", activity.getEditor().getText());
		shadowOf(drawer).performItemClick(2);
		assertEquals("Bint b;\n", activity.getEditor().getText());

		// closing a (not current, modified) with Yes writes a's own text and keeps b's edits
		drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.closeFileIv).performClick();
		// b is edited between the close tap and the answer, which shows that saving a uses a's
		// stored text, not the editor's text.
		edit("b");
		yes("File " + a.getPath() + " has been modified. Save?", true);
		assertEquals("A<p>a</p>\n", read(a));
		assertEquals(1, activity.getFileList().getFiles().size());
		assertEquals("Bbint b;\n", activity.getEditor().getText());

		// closing the last file with No discards it and leaves a new HTML buffer
		drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.closeFileIv).performClick();
		// Only part of the message is matched, since the question names b's full path.
		yes("has been modified. Save?", false);
		// No discards the edits, so b on disk keeps its fixture text.
		assertEquals("int b;\n", read(b));
		assertEquals(1, activity.getFileList().getFiles().size());
		assertTrue(activity.getCurrentFile().isNew());
		assertEquals(SyntaxLanguage.HTML, activity.getCurrentFile().getType());
	}

	@Test
	public void restartBringsBackFilesTextSelectionAndScroll() throws Exception {
		StringBuilder text = new StringBuilder();
		// Overwrites a with 200 lines so that the selection and scroll offsets fall inside real
		// text.
		for (int i = 0; i < 200; i++) text.append("<p>line ").append(i).append("</p>\n");
		write("a.html", text.toString());
		activity.openFile(a.getPath());
		activity.getEditor().setSelectionStart(20);
		activity.getEditor().setSelectionEnd(30);
		activity.getEditor().setScrollY(400);
		activity.openFile(b.getPath());
		edit("// kept\n");
		// The test relies on the pause to store the open files and the editor state for the next
		// start to read.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);

		// A second start in the same test acts as a restart: a returns as current with its
		// selection and scroll, and b keeps its unsaved edit.
		activity = AnacodeHost.start();
		List<OpenFile> files = activity.getFileList().getFiles();
		assertEquals(2, files.size());
		assertEquals(a.getPath(), activity.getCurrentPath());
		assertEquals(text.toString(), activity.getEditor().getText());
		assertEquals(20, activity.getEditor().getSelectionStart());
		assertEquals(30, activity.getEditor().getSelectionEnd());
		// The scroll is kept on the OpenFile and is also applied to the editor.
		assertEquals(400, files.get(0).getScrollY());
		assertEquals(400, activity.getEditor().getScrollY());
		assertEquals(b.getPath(), files.get(1).getPath());
		assertTrue(files.get(1).isModified());
		assertEquals("// kept\nint b;\n", files.get(1).getContent());
	}

	@Test
	public void restartSkipsAFileGoneSinceAndKeepsTheTabsAfterIt() throws Exception {
		activity.openFile(a.getPath());
		activity.openFile(b.getPath());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		// a disappears between the pause and the restart, so only b can come back.
		assertTrue(a.delete());

		activity = AnacodeHost.start();
		List<OpenFile> files = activity.getFileList().getFiles();
		assertEquals(1, files.size());
		assertEquals(b.getPath(), files.get(0).getPath());
		assertEquals("int b;\n", files.get(0).getContent());
	}

	@Test
	public void bridgeCallBacks() throws Exception {
		// The bridge's static call-backs act on the running activity: after a and then b are
		// opened, showNext moves from b to a.
		AnacodeBridge.openFile(a.getPath());
		AnacodeBridge.openFile(b.getPath());
		AnacodeBridge.showNext();
		assertEquals(a.getPath(), activity.getCurrentPath());
		// setLastModified sets the time on the current file, a.
		AnacodeBridge.setLastModified(1500000000000L);
		assertEquals(1500000000000L, a.lastModified());

		edit("X");
		AnacodeBridge.saveAll();
		assertEquals("X<p>a</p>\n", read(a));
		assertFalse(activity.getCurrentFile().isModified());
		// closeCurrent closes a, leaving b as the current and only buffer.
		AnacodeBridge.reloadEditor();
		AnacodeBridge.closeCurrent();
		assertEquals(b.getPath(), activity.getCurrentPath());
		assertEquals(1, activity.getFileList().getFiles().size());

		// countJavaFiles searches subfolders and ignores the case of the extension: A.java and
		// B.JAVA count, c.txt does not.
		write("p/A.java", "");
		write("p/q/B.JAVA", "");
		write("p/q/c.txt", "");
		assertEquals(2, AnacodeBridge.countJavaFiles(new File(dir, "p").getPath()));
		AnacodeBridge.showMessage("Build", "all done");
		assertNotNull(dialog(0, "all done"));
		// A progress dialog is shown directly so that hideDialog has one to close.
		DialogHelper.showProgressDialog(activity, 0, "Wait", false, 0);
		AnacodeBridge.hideDialog();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(AnacodeBridge.getInstallTime() >= 0);
		// Acquiring and then releasing must leave the latest wake lock not held.
		AnacodeBridge.acquireWakeLock();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		AnacodeBridge.releaseWakeLock();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void wakeLockTakenTwiceEndsWithOneRelease() {
		// Two acquires followed by one release must leave the first lock released.
		AnacodeBridge.acquireWakeLock();
		android.os.PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		AnacodeBridge.acquireWakeLock();
		AnacodeBridge.releaseWakeLock();
		assertFalse(first.isHeld());
		AnacodeBridge.releaseWakeLock(); // a second release does nothing
	}

	@Test
	public void backAsksBeforeExit() {
		// Back asks first: No keeps the activity running, and Yes finishes it.
		activity.onBackPressed();
		yes("Are you sure you want to exit?", false);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		yes("Are you sure you want to exit?", true);
		assertTrue(activity.isFinishing());
	}
}
