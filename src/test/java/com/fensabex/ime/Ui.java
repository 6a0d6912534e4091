package com.fensabex.ime;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.AnacodeHost;
import com.fensabex.anacode.R;
import com.fensabex.controls.text.SyntaxEditor;

import java.util.concurrent.TimeUnit;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** Drives the running AnacodeActivity as a user would: keys, taps, keyboard keys. */
class Ui {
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
		e.setSelectionStart(caret);
	}

	static void key(int code, int meta) {
		long t = SystemClock.uptimeMillis();
		a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, meta));
		a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0, meta));
		ShadowLooper.idleMainLooper();
	}

	static void keys(int... codes) {
		for (int code : codes) key(code, 0);
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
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
			if (k.codes[0] == code) {
				tap(kv, k.x + k.width / 2, k.y + k.height / 2);
				return;
			}
		}
		throw new AssertionError("no key " + code);
	}

	/** Picks an item of the options menu (the Edit submenu's items included). */
	static void menu(int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		ShadowLooper.idleMainLooper();
	}

	/** Shows the on-screen keyboard by a tap on the editor, then its symbol panel by the SYM key. */
	static CustomKeyboardView symbolKeyboard() {
		tap(e, 10, 10);
		tapKey((CustomKeyboardView) a.findViewById(R.id.keyboard_view), -4);
		return (CustomKeyboardView) a.findViewById(R.id.symbol_keyboard_view);
	}

	/** Attaches a physical keyboard, as the system reports it to the running activity. */
	static void physicalKeyboard() {
		Configuration c = new Configuration(a.getResources().getConfiguration());
		c.keyboard = Configuration.KEYBOARD_QWERTY;
		a.onConfigurationChanged(c);
	}

	static void setClip(String s) {
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("", s));
	}

	static String text() {
		return e.getText();
	}

	static String clip() {
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
	}
}
