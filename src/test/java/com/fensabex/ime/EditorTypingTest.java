/*
 * Robolectric tests of typing by key events: printable keys, including an ACTION_MULTIPLE event,
 * Enter with auto-indent, Tab over a selection, backspace and bracket pairs. Each test checks the
 * buffer text, the caret and, in most cases, what one or two undos restore.
 */
package com.fensabex.ime;

import static android.view.KeyEvent.*;
import static com.fensabex.ime.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.os.SystemClock;
import android.view.KeyEvent;
import com.fensabex.anacode.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Typing on the editor: each key reaches the buffer, marks the file modified, redraws and can be undone. */
@RunWith(RobolectricTestRunner.class)
public class EditorTypingTest {

	@Test
	public void printableKeysTypeModifyRedrawAndUndo() {
		start("x", 0);
		assertFalse(a.getCurrentFile().isModified());
		// Clears the flag so the later check sees only a redraw caused by typing.
		shadowOf(e).clearWasInvalidated();
		key(KEYCODE_H, META_SHIFT_ON);
		keys(KEYCODE_I, KEYCODE_SPACE);
		long t = SystemClock.uptimeMillis();
		a.dispatchKeyEvent(new KeyEvent(t, "z?", 0, 0)); // ACTION_MULTIPLE: its first char
		// Lets work queued on the main looper by the key events run before the checks.
		ShadowLooper.idleMainLooper();
		assertEquals("Hi zx", text());
		// "Hi " and z go in before the x at 0, leaving the caret at 4, just before x.
		assertEquals(4, caret());
		assertTrue(a.getCurrentFile().isModified());
		assertTrue(shadowOf(e).wasInvalidated());
		menu(R.id.edit_undo);
		menu(R.id.edit_undo);
		// Two undos take back the z and the space, giving "Hix" with the caret at 2.
		assertEquals("Hix", text());
		assertEquals(2, caret());
	}

	@Test
	public void enterKeepsTheIndent() {
		start("\tif {", 5);
		keys(KEYCODE_ENTER);
		// Enter at 5 copies the leading tab onto the new line, so the caret ends at 7.
		assertEquals("\tif {\n\t", text());
		assertEquals(7, caret());
		load("a", 1);
		keys(KEYCODE_ENTER);
		// With no indent, Enter inserts only the newline.
		assertEquals("a\n", text());
	}

	@Test
	public void tabInsertsATabOrIndentsTheSelectedLines() {
		start("ab\ncd", 0);
		keys(KEYCODE_TAB);
		assertEquals("\tab\ncd", text());
		key(KEYCODE_DPAD_DOWN, META_SHIFT_ON);
		keys(KEYCODE_TAB);
		assertEquals("\t\tab\n\tcd", text());
		menu(R.id.edit_undo);
		// One undo reverts the indent of both lines together.
		assertEquals("\tab\ncd", text());
	}

	@Test
	public void backspaceDeletesTheCharBeforeTheCaretOrTheSelection() {
		start("abc", 2);
		keys(KEYCODE_DEL);
		assertEquals("ac", text());
		key(KEYCODE_DPAD_RIGHT, META_SHIFT_ON);
		keys(KEYCODE_DEL);
		// With c selected, backspace deletes the selection and nothing before it.
		assertEquals("a", text());
		keys(KEYCODE_MOVE_HOME, KEYCODE_DEL);
		// At offset 0 there is nothing before the caret, so the text stays.
		assertEquals("a", text());
		menu(R.id.edit_undo);
		// Undo brings c back, so the selection delete was the last undo step and the no-op at 0
		// added none.
		assertEquals("ac", text());
	}

	@Test
	public void openingBracketsTypeTheirPair() {
		start("", 0);
		key(KEYCODE_LEFT_BRACKET, META_SHIFT_ON);
		keys(KEYCODE_LEFT_BRACKET, KEYCODE_NUMPAD_LEFT_PAREN);
		assertEquals("{[()]}", text());
		// Each pair is typed inside the previous one, so the caret ends at 3, between ( and ).
		assertEquals(3, caret());
		menu(R.id.edit_undo);
		// One undo removes only the last pair.
		assertEquals("{[]}", text());
	}
}
