/*
 * Sends each hardware key binding from AppSettings through the activity after a qwerty keyboard
 * has been reported, then checks the view, dialog, started intent or current file that resulted.
 * One test covers search, panels and the go-to-line dialog; the other covers opening, saving,
 * running, switching and closing files. Started intents are taken one at a time from the
 * Robolectric shadow queue, so each launch has to be read in the order it happened.
 */
package com.fensabex.ime;

import static android.view.View.VISIBLE;
import static com.fensabex.ime.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.AlertDialog;
import android.content.*;
import android.view.KeyEvent;
import android.widget.EditText;
import com.fensabex.anacode.*;
import com.fensabex.anacode.OpenFileManager.OpenFile;
import com.fensabex.controls.text.SyntaxEditor.SyntaxLanguage;
import com.fensabex.settings.AppSettings;
import com.fensabex.settings.AppSettings.KeyBinding;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** The user's hardware shortcuts (settings) that open panels, dialogs and files. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

	/** Presses the bound keys on the editor: panels and the search view take its focus, so it is given back first. */
	static void press(KeyBinding b) {
		e.requestFocus();
		key(b.keyCode, b.modifiers);
	}

	static Intent started() {
		// Removes and returns the next queued launch, or null if none was queued, so each call
		// must match exactly one press that starts an activity.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void shortcutsToggleSearchAndOpenThePanelsAndGoToLine() {
		start("a\nb\nc\nd", 0);
		// The keyboard configuration is reported before any binding is pressed.
		physicalKeyboard();
		AppSettings s = a.getSettings();
		press(s.getSearch());
		assertTrue(a.getSearchMenuItem().isActionViewExpanded());
		// Pressing the same search binding a second time collapses the action view again.
		press(s.getSearch());
		assertFalse(a.getSearchMenuItem().isActionViewExpanded());
		press(s.getShowTasks());
		assertEquals(VISIBLE, a.findViewById(R.id.bottomDrawerLayout).getVisibility());
		press(s.getShowCompilation());
		assertEquals(VISIBLE, a.findViewById(R.id.compileMessageLayout).getVisibility());
		press(s.getReplaceAll());
		assertEquals(VISIBLE, a.findViewById(R.id.replaceDrawerLayout).getVisibility());
		press(s.getGotoLine());
		// The dialog opened by the go-to-line press is the latest AlertDialog.
		AlertDialog go = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) go.findViewById(R.id.lineNumber)).setText("3");
		go.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the OK click run before the line is read.
		ShadowLooper.idleMainLooper();
		// The dialog takes a 1-based line number, "3", while getCurrentLine is 0-based, so the
		// result is 2.
		assertEquals(2, e.getCurrentLine());
	}

	@Test
	public void shortcutsOpenSaveRunSwitchAndCloseFiles() {
		start("", 0);
		physicalKeyboard();
		AppSettings s = a.getSettings();
		press(s.getOpenFile());
		assertEquals(Explorer.class.getName(), started().getComponent().getClassName());
		// Changes the text before the save binding is pressed.
		keys(KeyEvent.KEYCODE_X);
		press(s.getSaveFile());
		Intent save = started();
		assertEquals(Explorer.class.getName(), save.getComponent().getClassName());
		// The save request goes to Explorer with the boolean extra "data" set to true.
		assertTrue(save.getBooleanExtra("data", false));
		press(s.getRun());
		Intent run = started();
		assertEquals(PreviewActivity.class.getName(), run.getComponent().getClassName());
		// Run passes the whole editor text to PreviewActivity as the "data" extra.
		assertEquals(text(), run.getStringExtra("data"));
		// This is the file opened by start, kept to compare identity after switching.
		OpenFile html = a.getCurrentFile();
		a.newFile(SyntaxLanguage.CPP);
		OpenFile cpp = a.getCurrentFile();
		// With two files open, the change binding alternates between them: the first press goes
		// back to the start file, the second returns to the C++ file.
		press(s.getChangeFile());
		assertSame(html, a.getCurrentFile());
		press(s.getChangeFile());
		assertSame(cpp, a.getCurrentFile());
		press(s.getCloseFile());
		// The close binding removes the current file, the C++ one, from the file list.
		assertFalse(a.getFileList().getFiles().contains(cpp));
	}
}
