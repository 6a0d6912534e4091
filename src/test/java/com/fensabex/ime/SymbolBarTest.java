/*
 * Drives the symbol bar under the running activity's editor. Its inserting buttons must put their
 * label at the caret, with the caret placed inside paired symbols. Its language buttons and docs
 * button must show or hide with the file's language. The docs popup must open a reference search
 * for the word at the caret. A fake browser activity is registered so that view intents for a web
 * address resolve during the docs test.
 */
package com.fensabex.ime;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.fensabex.ime.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.view.*;
import android.widget.*;
import com.fensabex.anacode.R;
import com.fensabex.controls.text.SyntaxEditor.SyntaxLanguage;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The symbol bar above the editor and its docs popup. */
@RunWith(RobolectricTestRunner.class)
public class SymbolBarTest {

	@Test
	public void eachSymbolButtonInsertsItsLabelWithTheCaretInsidePairs() {
		start("", 0);
		// Every child of the bar's first child is cast to Button, so a child of any other kind
		// would throw ClassCastException.
		ViewGroup bar = (ViewGroup) ((ViewGroup) a.findViewById(R.id.symbol_shortcuts)).getChildAt(0);
		int n = 0;
		for (int i = 0; i < bar.getChildCount(); i++) {
			Button b = (Button) bar.getChildAt(i);
			// The docs and indent buttons are skipped because they do not insert their own label.
			if (b.getId() == R.id.panelMenuBtn || b.getId() == R.id.indentBtn) continue;
			String label = b.getText().toString();
			// Each button starts from an empty editor, so the text equals exactly one label.
			load("", 0);
			b.performClick();
			assertEquals(label, text());
			// For a pair the caret ends one before the end: "()" gives caret 1, and "</>" gives
			// caret 2, just after "</".
			boolean pair = Arrays.asList("<>", "</>", "\"\"", "''", "()", "{}", "[]").contains(label);
			assertEquals(label, label.length() - (pair ? 1 : 0), caret());
			n++;
		}
		// Visibility is not checked, so hidden language buttons count towards the 36 too.
		assertEquals(36, n);
	}

	@Test
	public void languageButtonsFollowTheFileTypeAndIndentInsertsATab() {
		start("", 0);
		View tag = a.findViewById(R.id.startTagBtn), arrow = a.findViewById(R.id.cppPointerBtn);
		View docs = a.findViewById(R.id.panelMenuBtn);
		// The file opened at start shows the start-tag button and hides the pointer and docs
		// buttons.
		assertEquals(VISIBLE, tag.getVisibility());
		assertEquals(GONE, arrow.getVisibility());
		assertEquals(GONE, docs.getVisibility());
		a.newFile(SyntaxLanguage.CPP);
		assertEquals(GONE, tag.getVisibility());
		assertEquals(VISIBLE, arrow.getVisibility());
		assertEquals(VISIBLE, docs.getVisibility());
		// With the caret at 1, between a and b, the tab lands at the caret rather than at the line
		// start.
		load("ab\ncd", 1);
		a.findViewById(R.id.indentBtn).performClick();
		assertEquals("a\tb\ncd", text());
	}

	@Test
	public void docsButtonOpensTwoLinksForTheWordAtTheCaret() {
		// Registers an activity that resolves a view intent for a web address, so the package
		// manager reports a browser.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com")), browser);
		start("", 0);
		a.newFile(SyntaxLanguage.JAVA, "String s;");
		// Offset 3 is inside "String", which becomes the word looked up.
		e.setSelectionStart(3);
		View docs = a.findViewById(R.id.panelMenuBtn);
		// The first click opens the popup, the second closes it, and a third reopens it before a
		// link is picked.
		docs.performClick();
		assertTrue(a.softKeyboardHelper.isShowing());
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("String", ((TextView) popup.findViewById(R.id.helpHeaderTV)).getText().toString());
		TextView one = (TextView) popup.findViewById(R.id.helpMenuTV1), two = (TextView) popup.findViewById(R.id.helpMenuTV2);
		assertEquals("Android reference", one.getText().toString());
		// The second link is shown along with the first.
		assertEquals(VISIBLE, two.getVisibility());
		docs.performClick();
		assertFalse(a.softKeyboardHelper.isShowing());
		docs.performClick();
		// Picking a link closes the popup and starts a view intent whose query is the word, as the
		// final assert shows.
		one.performClick();
		assertFalse(a.softKeyboardHelper.isShowing());
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://developer.android.com/s/results?q=String", opened.getData().toString());
	}
}
