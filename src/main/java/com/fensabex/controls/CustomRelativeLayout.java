/*
 * Reports soft-keyboard visibility by watching this layout's height. A shrink is read as the
 * keyboard opening by the amount lost, and any other size change is read as it closing.
 */
package com.fensabex.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {

	private SoftKeyboardListener listener;
	
	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setSoftKeyboardListener(SoftKeyboardListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		// Example: a height change from 1800 to 1100 calls onKeyboardShown(700). The first layout,
		// with oldh 0, reports hidden.
		if(oldh > h) {
			if(listener != null) {
				listener.onKeyboardShown(oldh - h);
			}
		} else if(oldh <= h) {
			if(listener != null) {
				listener.onKeyboardHidden();
			}
		}
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public interface SoftKeyboardListener {
		public void onKeyboardShown(int height);
		public void onKeyboardHidden();
	}
}
