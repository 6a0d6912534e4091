/*
 * Robolectric tests of caret movement and selection by hardware keys, touch and scrolling, run
 * through the Ui helpers. start loads text with the caret at the given offset, and getSelectionEnd
 * is -1 after a plain caret move. The touch tests find a screen x by scanning the editor's
 * x-to-offset mapping. They read handles as the latest popup Robolectric recorded, so what they
 * see depends on the order in which the handles were shown.
 */
package com.fensabex.ime;

import static android.view.KeyEvent.*;
import static com.fensabex.ime.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.view.*;
import android.widget.PopupWindow;
import com.fensabex.highlight.TextEditor;
import java.util.concurrent.TimeUnit;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Caret moves and selections by keys and touch. */
@RunWith(RobolectricTestRunner.class)
public class EditorCaretTest {

	@Test
	public void arrowsMoveAndShiftSelects() {
		start("ab\ncd\nef", 0);
		keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN);
		assertEquals(5, caret());
		key(KEYCODE_DPAD_LEFT, META_SHIFT_ON);
		key(KEYCODE_DPAD_DOWN, META_SHIFT_ON);
		assertEquals("\ne", e.getSelectedText());
		keys(KEYCODE_DPAD_UP);
		assertEquals(-1, e.getSelectionEnd());
		assertEquals(4, caret());
	}

	@Test
	public void ctrlArrowsJumpByWords() {
		start("foo  bar", 0);
		// Ctrl+right stops at the word end 3, then past the two spaces at 5, then at the end 8;
		// ctrl+left retraces the same stops.
		for (int stop : new int[] {3, 5, 8}) {
			key(KEYCODE_DPAD_RIGHT, META_CTRL_ON);
			assertEquals(stop, caret());
		}
		for (int stop : new int[] {5, 3, 0}) {
			key(KEYCODE_DPAD_LEFT, META_CTRL_ON);
			assertEquals(stop, caret());
		}
	}

	@Test
	public void pageKeysMoveByAScreenAndStopShortOfTheEnd() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 100; i++) sb.append("line\n");
		start(sb.toString(), 2);
		keys(KEYCODE_PAGE_DOWN);
		int page = e.getCurrentLine();
		// The page size depends on the view height, so only a range is checked.
		assertTrue(page > 5 && page < 100);
		// Column 2 is kept across the page move.
		assertEquals(2, caret() - (int) TextEditor.getInstance().getLineStart(page));
		keys(KEYCODE_PAGE_UP);
		assertEquals(2, caret());
		// one page before the last line's successor: nothing to move to, no crash
		int from = 101 - page;
		e.setSelectionStart((int) TextEditor.getInstance().getLineStart(from));
		keys(KEYCODE_PAGE_DOWN);
		assertEquals(from, e.getCurrentLine());
	}

	@Test
	public void homeEndAndShiftEndSelectToTheLineEnd() {
		start("  abc\nx", 3);
		// End stops at 5, before the newline of "  abc".
		keys(KEYCODE_MOVE_END);
		assertEquals(5, caret());
		keys(KEYCODE_MOVE_HOME);
		assertEquals(0, caret());
		// From 2, shift+End selects up to 5, the "abc" after the indent.
		keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
		key(KEYCODE_MOVE_END, META_SHIFT_ON);
		assertEquals("abc", e.getSelectedText());
	}

	/** The first view x on line y that the editor maps to the offset. */
	static int xOf(int offset, int y) {
		// Returns the first x from 0 across the view width that maps to the offset; an offset that
		// no x maps to fails the test.
		for (int x = 0; x < e.getWidth(); x++) if (e.getOffsetAt(x, y) == offset) return x;
		throw new AssertionError("offset " + offset + " not on screen");
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void tapPlacesTheCaretWithAHandleThatHidesAfterThreeSeconds() throws Exception {
		start("foo bar\nbaz qux", 0);
		int lh = TextEditor.getInstance().getLineHeight();
		long tapped = System.currentTimeMillis();
		tap(e, xOf(10, lh + lh / 2), lh + lh / 2);
		assertEquals(10, caret());
		assertEquals(-1, e.getSelectionEnd());
		PopupWindow handle = popup();
		assertTrue(handle.isShowing());
		// the handle's timer runs on the wall clock and hides it through the UI thread
		for (long end = tapped + 60000; handle.isShowing(); Thread.sleep(50)) {
			assertTrue("still showing", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
		// The loop fails after 60 s; this check only requires that the handle did not hide sooner
		// than 3 s after the tap.
		assertTrue(System.currentTimeMillis() - tapped >= 3000);
	}

	@Test
	public void longPressSelectsTheWordAndItsHandleDrags() {
		start("foo bar baz", 0);
		int y = TextEditor.getInstance().getLineHeight() / 2;
		// Down, a second of looper time, then up at the same point makes a long press on offset 5,
		// inside "bar".
		touch(e, MotionEvent.ACTION_DOWN, xOf(5, y), y);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(e, MotionEvent.ACTION_UP, xOf(5, y), y);
		assertEquals("bar", e.getSelectedText());
		// drag the end handle (the last popup shown) to the end of "baz"
		View end = popup().getContentView();
		int[] at = new int[2];
		e.getLocationOnScreen(at);
		// The handle gets screen coordinates: the editor's on-screen y plus one line height plus
		// y.
		int toY = at[1] + TextEditor.getInstance().getLineHeight() + y;
		touch(end, MotionEvent.ACTION_DOWN, 0, toY, 0, 0);
		// Moving to the x of offset 11, the end of "baz", extends the selection while its start
		// stays at 4.
		touch(end, MotionEvent.ACTION_MOVE, xOf(11, y), toY, 0, 0);
		assertEquals("bar baz", e.getSelectedText());
	}

	static String place(PopupWindow p) {
		// Reads the position from the layout params of the popup's root view, as a string that two
		// calls can compare.
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) p.getContentView().getRootView().getLayoutParams();
		return lp.x + "," + lp.y;
	}

	@Test
	public void aHandleScrolledOutAndBackReturnsToItsPlace() {
		StringBuilder sb = new StringBuilder("foo bar baz\n");
		for (int i = 0; i < 100; i++) sb.append("line\n");
		start(sb.toString(), 0);
		int lh = TextEditor.getInstance().getLineHeight(), y = lh / 2;
		touch(e, MotionEvent.ACTION_DOWN, xOf(5, y), y);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(e, MotionEvent.ACTION_UP, xOf(5, y), y);
		PopupWindow end = popup();
		e.scrollBy(0f, 0f); // as a drag scrolls
		String at = place(end);
		e.scrollBy(0f, 40f * lh);
		assertFalse(end.isShowing());
		e.scrollBy(0f, -40f * lh);
		assertTrue(end.isShowing());
		// Scrolling back by the same amount shows the handle again, at the place captured after
		// the zero scroll.
		assertEquals(at, place(end));
	}
}
