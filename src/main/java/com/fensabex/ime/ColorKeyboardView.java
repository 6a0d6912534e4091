package com.fensabex.ime;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * Keyboard view that reports each key as a down and an up, besides the usual key callbacks.
 */
public class ColorKeyboardView extends KeyboardView {

    /**
     * onKeyDown comes right before onKey, and onKeyUp right before onRelease. Swipes are not
     * passed on.
     */
    public interface KeyListener {
        public void onPress();
        public void onRelease();
        public void onKey(int primaryCode, int[] keyCodes);
        public void onText(CharSequence text);
        public void onCancel();
        public void onOpen();
        public void onKeyDown(int primaryCode);
        public void onKeyUp(int primaryCode);
    }

    public ColorKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view calls onKey then onRelease for each key and each repeat, so the key goes down on
     * onKey and up on onRelease.
     */
    public void setOnKeyboardActionListener(final KeyListener listener) {
        // Calls the platform setter with an adapter; this overload takes a KeyListener instead.
        setOnKeyboardActionListener(new OnKeyboardActionListener() {

            @Override
            public void onPress(int primaryCode) {
                // The listener's onPress gets no key code.
                listener.onPress();
            }

            @Override
            public void onRelease(int primaryCode) {
                listener.onKeyUp(primaryCode);
                listener.onRelease();
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                listener.onKeyDown(primaryCode);
                listener.onKey(primaryCode, keyCodes);
            }

            @Override
            public void onText(CharSequence text) {
                listener.onText(text);
            }

            @Override
            public void swipeLeft() {}

            @Override
            public void swipeRight() {}

            @Override
            public void swipeDown() {}

            @Override
            public void swipeUp() {}
        });
    }
}
