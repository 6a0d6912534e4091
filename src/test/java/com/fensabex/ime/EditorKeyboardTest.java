/*
 * Robolectric tests of the alphabetic and symbol on-screen keyboards, driven by tapping the editor
 * and then tapping keys by code through the Ui helpers. One test follows which panel is visible
 * after each switch and checks that switching leaves the text alone. The other checks one-shot
 * shift, shift lock by a quick double tap, and that taps type into the buffer.
 */
package com.fensabex.ime;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.KeyEvent.*;
import static com.fensabex.ime.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.inputmethodservice.Keyboard;
import com.fensabex.anacode.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The on-screen keyboards: shown by a tap, switched, shifted, hidden; their keys type into the editor. */
@RunWith(RobolectricTestRunner.class)
public class EditorKeyboardTest {

	@Test
	public void showsOnTapSwitchesPanelsAndHides() {
		start("ab", 0);
		CustomKeyboardView alpha = (CustomKeyboardView) a.findViewById(R.id.keyboard_view);
		CustomKeyboardView symbols = (CustomKeyboardView) a.findViewById(R.id.symbol_keyboard_view);
		tap(e, 10, 10);
		assertEquals(VISIBLE, alpha.getVisibility());
		// Key -4 swaps to the symbol panel and -2 swaps back; -11 hides the alphabetic one.
		tapKey(alpha, -4);
		assertEquals(GONE, alpha.getVisibility());
		assertEquals(VISIBLE, symbols.getVisibility());
		tapKey(symbols, -2);
		assertEquals(VISIBLE, alpha.getVisibility());
		assertEquals(GONE, symbols.getVisibility());
		tapKey(alpha, -11);
		assertEquals(GONE, alpha.getVisibility());
		tap(e, 10, 10);
		assertEquals(VISIBLE, alpha.getVisibility());
		keys(KEYCODE_BACK);
		assertEquals(GONE, alpha.getVisibility());
		assertEquals("ab", text());
	}

	@Test
	public void keysTypeShiftAppliesOnceAndLocksOnADoubleTap() throws Exception {
		start("", 0);
		tap(e, 10, 10);
		CustomKeyboardView kv = (CustomKeyboardView) a.findViewById(R.id.keyboard_view);
		Keyboard.Key shift = null;
		for (Keyboard.Key k : kv.getKeyboard().getKeys()) if (k.codes[0] == KEYCODE_SHIFT_LEFT) shift = k;
		tapKey(kv, KEYCODE_SHIFT_LEFT);
		// The shift key's icon tells apart the one-shot and locked states.
		assertEquals(R.drawable.sym_keyboard_shift_pressed, shadowOf(shift.icon).getCreatedFromResId());
		tapKey(kv, KEYCODE_A);
		tapKey(kv, KEYCODE_A);
		// Shift applied to the first A only, giving "Aa", and then cleared itself.
		assertFalse(kv.isShifted());
		Thread.sleep(600); // the double tap is timed by the wall clock
		// Two taps inside the double-tap window lock shift, so both B's come out upper case.
		tapKey(kv, KEYCODE_SHIFT_LEFT);
		tapKey(kv, KEYCODE_SHIFT_LEFT);
		assertEquals(R.drawable.sym_keyboard_shift_locked, shadowOf(shift.icon).getCreatedFromResId());
		tapKey(kv, KEYCODE_B);
		tapKey(kv, KEYCODE_B);
		Thread.sleep(600);
		// After the pause this single tap unlocks shift instead of counting as a double tap.
		tapKey(kv, KEYCODE_SHIFT_LEFT);
		assertFalse(kv.isShifted());
		tapKey(kv, KEYCODE_C);
		tapKey(kv, KEYCODE_ENTER);
		// Enter followed by backspace leaves no newline, so the text is "AaBBc".
		tapKey(kv, KEYCODE_DEL);
		assertEquals("AaBBc", text());
	}
}
