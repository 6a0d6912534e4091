package com.fensabex.ime;

import android.content.*;
import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.view.*;
import com.fensabex.anacode.*;
import com.fensabex.controls.text.SyntaxEditor;
import java.util.concurrent.TimeUnit;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** Drives the running AnacodeActivity as a user would: keys, taps, keyboard keys, menu items. */
class Ui {
	/**
	 * Shared by every test of the package; start replaces both with a fresh activity and its
	 * editor.
	 */
	static AnacodeActivity a;
	static SyntaxEditor e;

	/** Starts the app and loads text with the caret at the given offset. */
	static void start(String text, int caret) {
		a = AnacodeHost.start();
		e = a.getEditor();
		load(text, caret);
	}

	static void load(String text, int caret) {
		e.setText(text);
		// The caret is set as the selection start.
		e.setSelectionStart(caret);
	}

	static void key(int code, int meta) {
		long t = SystemClock.uptimeMillis();
		a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, meta));
		// Down and up carry the same time, so the press has no length.
		a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0, meta));
		// Runs what the key handlers posted before the caller checks the result.
		ShadowLooper.idleMainLooper();
	}

	static void keys(int... codes) {
		for (int code : codes) key(code, 0);
	}

	/** A touch at screen point x, y that lands at local point lx, ly of the view. */
	static void touch(View v, int action, float x, float y, float lx, float ly) {
		long t = SystemClock.uptimeMillis();
		MotionEvent m = MotionEvent.obtain(t, t, action, x, y, 0);
		// The event is made with screen coordinates and then moved to the view's own, so x, y and
		// lx, ly may differ.
		m.setLocation(lx, ly);
		v.dispatchTouchEvent(m);
	}

	static void touch(View v, int action, float x, float y) {
		touch(v, action, x, y, x, y);
	}

	static void tap(View v, float x, float y) {
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS); // a user's pace: no double taps
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		ShadowLooper.idleMainLooper();
	}

	/** Taps the key with the given code on an on-screen keyboard. */
	static void tapKey(CustomKeyboardView kv, int code) {
		for (Keyboard.Key k : kv.getKeyboard().getKeys()) {
			// Matches on a key's first code only; the first match wins.
			if (k.codes[0] == code) {
				// Taps the key's centre: x 10, width 40 gives 30 (integer halves).
				tap(kv, k.x + k.width / 2, k.y + k.height / 2);
				return;
			}
		}
		// No key with that code on the current keyboard fails the test.
		throw new AssertionError("no key " + code);
	}

	/** Picks an item of the options menu (the Edit submenu's items included). */
	static void menu(int id) {
		// The item carries only its id.
		a.onOptionsItemSelected(new RoboMenuItem(id));
		ShadowLooper.idleMainLooper();
	}

	/** Attaches a physical keyboard, as the system reports it to the running activity. */
	static void physicalKeyboard() {
		// A copy of the current configuration, so only the keyboard field changes.
		Configuration c = new Configuration(a.getResources().getConfiguration());
		c.keyboard = Configuration.KEYBOARD_QWERTY;
		a.onConfigurationChanged(c);
	}

	static int caret() {
		return e.getSelectionStart();
	}

	static String text() {
		return e.getText();
	}

	static ClipboardManager clipboard() {
		return (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	static String clip() {
		// Fails if the clipboard holds no clip.
		return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
	}
}
