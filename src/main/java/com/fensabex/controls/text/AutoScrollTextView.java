/*
 * A TextView that acts as if it always had focus: it reports focus on every query and passes only
 * focus gains, never losses, up to TextView, so scrolling that depends on focus keeps running.
 */
package com.fensabex.controls.text;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoScrollTextView extends TextView {
	public AutoScrollTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AutoScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoScrollTextView(Context context) {
		super(context);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Losing focus is ignored, so TextView never clears its focused state.
		if(focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		if(focused)
			super.onWindowFocusChanged(focused);
	}

	// Always reports focus so the text keeps scrolling
	@Override
	public boolean isFocused() {
		return true;
	}
}
