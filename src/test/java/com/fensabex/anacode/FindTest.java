package com.fensabex.anacode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.fensabex.controls.CustomSearchView;
import com.fensabex.highlight.TextEditor;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue 7: find, replace, go to line, task list and build output, driven through the menu. */
@RunWith(RobolectricTestRunner.class)
public class FindTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AnacodeActivity a;

	private AnacodeActivity start(String text) {
		a = AnacodeHost.start();
		for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss(); // the first-run tour and prompts
		a.getEditor().setText(text);
		return a;
	}

	private void menu(int id) {
		shadowOf(a).clickMenuItem(id);
		// Idles for a second of looper time so that delayed posted work finishes before the
		// assertions.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private String selection() {
		// Formats the selection as start-end, for example 6-10 for the first beta.
		return TextEditor.getInstance().getSelectionStart() + "-" + TextEditor.getInstance().getSelectionEnd();
	}

	/** Title of the app's last alert (DialogHelper's dialog_alert layout). */
	private static String alertTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no alert is showing, so tests can check that no error was reported.
		return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.alertTitleTV)).getText().toString() : null;
	}

	private View searchChild(View sv, String name) {
		// Resolves a platform search-view id at run time from its android: resource name.
		return sv.findViewById(a.getResources().getIdentifier("android:id/" + name, null, null));
	}

	@Test
	public void searchFindsNextGoesBackAndReportsBadRegex() throws Exception {
		start("alpha beta\nBeta gamma\nbeta");
		// The caret at 7 lies inside the first beta, so the query starts as that word.
		TextEditor.getInstance().setSelectionStart(7);
		MenuItem item = a.getSearchMenuItem();
		item.expandActionView();
		View sv = item.getActionView();
		EditText query = (EditText) searchChild(sv, "search_src_text");
		View go = searchChild(sv, "search_go_btn");
		assertEquals("beta", query.getText().toString()); // the word at the caret
		// From the caret, the first match is beta at 6-10, with the end exclusive.
		go.performClick();
		assertEquals("6-10", selection());
		query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)); // Enter acts as go
		query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("11-15", selection()); // case-insensitive
		go.performClick();
		assertEquals("22-26", selection());
		// The back button is found by id 123456; it returns to the previous match at 11-15.
		sv.findViewById(123456).performClick(); // back
		assertEquals("11-15", selection());
		query.setText("zeta"); // no match: the selection stays
		go.performClick();
		assertEquals("11-15", selection());
		// A search with no match raises no alert.
		assertEquals(null, alertTitle());

		// Turns regex search on in the settings JSON and saves it; G[a-z]+A then matches gamma at
		// 16-21, which only works case-insensitively.
		a.getSettings().getSettings().getJSONObject("regexSearch").put("value", true);
		a.getSettings().save();
		query.setText("G[a-z]+A");
		go.performClick();
		assertEquals("16-21", selection());
		// An unbalanced parenthesis is reported in a Pattern error alert.
		query.setText("(beta");
		go.performClick();
		assertEquals("Pattern error", alertTitle());

		// Collapsing the search view gives focus back to the editor.
		item.collapseActionView();
		assertTrue(a.getEditor().hasFocus());
	}

	@Test
	public void searchViewFromALayoutShowsItsHintWhenExpanded() {
		start("x");
		// Built from an attribute set, as a layout would build it, rather than through the menu;
		// the hint follows the current regex setting.
		CustomSearchView sv = new CustomSearchView(a, Robolectric.buildAttributeSet().build());
		sv.onActionViewExpanded();
		assertEquals(a.getString(a.getSettings().isRegexSearch() ? R.string.search_hint_regex : R.string.search_hint_normal),
				((EditText) searchChild(sv, "search_src_text")).getHint().toString());
	}

	@Test
	public void replaceAllIsOneUndoStepAndCancelHides() throws Exception {
		start("one two\ntwo three two");
		menu(R.id.menu_replace);
		View panel = a.findViewById(R.id.replaceDrawerLayout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		((EditText) a.findViewById(R.id.replaceDrawerFindEt)).setText("t(wo|hree)");
		((EditText) a.findViewById(R.id.replaceDrawerReplaceEt)).setText("N");
		a.findViewById(R.id.replaceAllBtn).performClick();
		assertEquals("one N\nN N N", a.getEditor().getText());
		// One undo restores the whole text, so replace all is a single step.
		menu(R.id.edit_undo);
		assertEquals("one two\ntwo three two", a.getEditor().getText());
		((EditText) a.findViewById(R.id.replaceDrawerFindEt)).setText("t(wo");
		a.findViewById(R.id.replaceAllBtn).performClick();
		assertEquals("Error", alertTitle());
		assertEquals("one two\ntwo three two", a.getEditor().getText());
		a.findViewById(R.id.cancelReplaceBtn).performClick();
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void goToLineMovesTheCaretAndRefusesAnEmptyNumber() {
		start("l1\nl2\nl3\nl4");
		menu(R.id.menu_goto);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.lineNumber)).setText("3");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(6, TextEditor.getInstance().getSelectionStart());
		assertTrue(!d.isShowing());
		menu(R.id.menu_goto);
		d = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming with an empty field shows Error and leaves the caret at 6.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Error", alertTitle());
		assertEquals(6, TextEditor.getInstance().getSelectionStart());
	}

	@Test
	public void taskPanelListsTodosGoesToOneAndItsTopBarHidesIt() {
		start("a\n// TODO first\ns = \"TODO not a comment\";\n  //TODO second\n");
		menu(R.id.menu_tasks);
		View panel = a.findViewById(R.id.bottomDrawerLayout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		ListView list = (ListView) a.findViewById(R.id.tasksListView);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("4", ((TextView) row.findViewById(R.id.taskLineNumberTv)).getText().toString());
		assertEquals("TODO second", ((TextView) row.findViewById(R.id.taskDescriptionTv)).getText().toString());
		list.performItemClick(row, 1, 1);
		// getLineForOffset counts from 0, so 3 is the fourth line.
		assertEquals(3, TextEditor.getInstance().getLineForOffset(TextEditor.getInstance().getSelectionStart()));
		a.findViewById(R.id.bottomDrawerTopPanelTv).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void buildOutputFiltersByTypeAndOpensTheFileAtTheLine() throws Exception {
		start("x");
		File src = tmp.newFile("Main.java");
		Files.write(src.toPath(), "class Main {\n\tvoid f() {\n\t\tint x = \"s\";\n\t\tint y;\n\t\tint z;\n\t}\n}\n".getBytes());
		String path = src.getPath();
		a.showBuildOutput("----------\n1. ERROR in " + path + " (at line 3)\n\t\tint x = \"s\";\n\t\t        ^^^\nType mismatch\n----------\n"
				+ "2. WARNING in " + path + " (at line 5)\n\t\tint z;\n\t\t    ^\nz is not used\n----------\n", CompileMessagePanel.ResultType.Compile);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View panel = a.findViewById(R.id.compileMessageLayout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		ListView list = (ListView) a.findViewById(R.id.compileMessageListView);
		assertEquals(2, list.getAdapter().getCount());
		((ToggleButton) a.findViewById(R.id.compileShowErrors)).setChecked(false); // warnings only
		// The filtered list is polled for up to 100 rounds of 50 ms until one row remains.
		for (int i = 0; i < 100 && list.getAdapter().getCount() != 1; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("z is not used", ((TextView) row.findViewById(R.id.compMessageTv)).getText().toString());
		list.performItemClick(row, 0, 0);
		assertEquals(path, a.getCurrentFile().getPath());
		assertEquals(4, TextEditor.getInstance().getLineForOffset(TextEditor.getInstance().getSelectionStart()));

		a.showBuildOutput("Packaging failed", CompileMessagePanel.ResultType.Apk); // no file: a tap does nothing
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The new output replaces the list, leaving one row.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(path, a.getCurrentFile().getPath());
		// The compilation menu item hides the open panel.
		menu(R.id.menu_compilation);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void aCompileOutputWithNoMessageOpensNothingOnATap() {
		start("x");
		// Output with no numbered message still gives one row; tapping it keeps the current file
		// and shows no alert.
		a.showBuildOutput("javac: no source files\n", CompileMessagePanel.ResultType.Compile);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ListView list = (ListView) a.findViewById(R.id.compileMessageListView);
		assertEquals(1, list.getAdapter().getCount());
		String path = a.getCurrentFile().getPath();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(path, a.getCurrentFile().getPath());
		assertEquals(null, alertTitle());
	}
}
