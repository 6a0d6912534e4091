/*
 * Turns presses on the custom on-screen keyboard into KeyEvents sent to the activity, and tracks
 * shift state. A single shift tap toggles the keyboard view's shifted flag; two taps within 500 ms
 * latch it and show the lock icon. An unlatched shift is released after the next non-shift key, so
 * it applies to one key only. The shift key is found once, in the constructor, by its first code,
 * and its icon is swapped among three drawables.
 */
package com.fensabex.ime;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;

public class ShiftKeyListener implements ColorKeyboardView.KeyListener {

	private AnacodeActivity activity;
	private KeyboardPanelBase.Key shiftKey;
	private boolean shiftLatched;
	private Drawable shiftDrawable;
	private Drawable shiftPressedDrawable;
	private Drawable shiftLockedDrawable;
	/**
	 * Starts at 0, so the first tap is always measured against the epoch and can never count as a
	 * double tap.
	 */
	private long lastShiftTapTime;
	private CustomKeyboardView keyboardView;

	public ShiftKeyListener(Activity activity, CustomKeyboardView keyboardView) {
		this.activity = (AnacodeActivity) activity;
		this.shiftLatched = false;
		this.keyboardView=keyboardView;
		//Get shift key object
		for(KeyboardPanelBase.Key key:keyboardView.getKeyboard().getKeys()){
			if(key.codes[0]==KeyEvent.KEYCODE_SHIFT_LEFT){
				shiftKey=key;
				break;
			}
		}
		//init shift key images
		if(shiftKey!=null){
			shiftDrawable=shiftKey.icon;
			shiftPressedDrawable = activity.getResources().getDrawable(
					R.drawable.sym_keyboard_shift_pressed);
			shiftLockedDrawable = activity.getResources().getDrawable(
					R.drawable.sym_keyboard_shift_locked);
		}
	}

	@Override
	public void onCancel() {
		
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {

	}

	@Override
	public void onRelease() {
		
	}

	@Override
	public void onPress() {
		
	}

	@Override
	public void onOpen() {
		
	}

	@Override
	public void onText(CharSequence text) {
		
	}

	/**
	 * Example: a tap at 0 ms shifts with the pressed icon; a tap at 300 ms latches; a tap at 2000
	 * ms unlatches, then sees the view still shifted, so it restores the normal icon and unshifts.
	 */
	@Override
	public void onKeyUp(int primaryCode) {
		long time = System.currentTimeMillis();
		KeyEvent event;
		switch (primaryCode) {
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			if (shiftLatched) {
				shiftLatched=false;
				shiftKey.icon = shiftDrawable;
			}
			//double tap on shift key locks shift
			if (time - lastShiftTapTime < 500) {
				shiftLatched = true;
				//show lock icon on shift button and latch shift
				shiftKey.icon =shiftLockedDrawable ;
				keyboardView.setShifted(true);
			} else {
				shiftKey.icon = (keyboardView.isShifted()?shiftDrawable:shiftPressedDrawable);
				keyboardView.setShifted(!keyboardView.isShifted());
			}
			lastShiftTapTime = time;
			event = new KeyEvent(time, time, KeyEvent.ACTION_UP,
					primaryCode, 0, 0, 0, 0,
					KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
			break;
		default:
			// Meta state is read before the one-shot shift is released, so the key itself still
			// goes out shifted.
			int metaState = (keyboardView.isShifted() ? KeyEvent.META_SHIFT_ON
					: 0);
			event = new KeyEvent(time, time, KeyEvent.ACTION_UP, primaryCode,
					0, metaState, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
			if (shiftLatched==false && keyboardView.isShifted()) {
				keyboardView.setShifted(!(keyboardView.isShifted()));
				shiftKey.icon=shiftDrawable;
			}
			break;
		}
		activity.dispatchKeyEvent(event);
	}

	@Override
	public void onKeyDown(int primaryCode) {
		long time = System.currentTimeMillis();
		KeyEvent event;
		int metaState = (keyboardView.isShifted() ? KeyEvent.META_SHIFT_ON : 0);
		event = new KeyEvent(time, time, KeyEvent.ACTION_DOWN, primaryCode, 0,
				metaState, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
		activity.dispatchKeyEvent(event);
	}

}
