/*
 * Shows an HSV colour picker in an AlertDialog, with a vertical hue strip, a saturation/value
 * square, a marker on each and two swatches for the start colour and the current pick. The shared
 * hsv array is the only colour state. Both touch listeners clamp the touch point, write into that
 * array, move the markers and repaint the new-colour swatch, and hue changes also recolour the
 * square. Markers are placed through layout margins computed from measured sizes, so the first
 * placement waits for a layout pass. OK hands the current colour to the listener, and both the
 * Cancel button and a back or outside cancel reach onCancel.
 */
package com.fensabex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fensabex.anacode.R;

public class ColorPickerDialog {

	final ColorPickerListener listener;
	final AlertDialog dialog;
	/**
	 * Hue in degrees sits at index 0, and saturation and value in 0..1 sit at indexes 1 and 2, the
	 * layout that Color.colorToHSV and Color.HSVToColor use.
	 */
	final float[] hsv = new float[3];
	
	final View hueView;
	final SaturationValueControl satValView;
	final ImageView cursorView;
	final View oldColorView;
	final View newColorView;
	final ImageView targetView;
	final ViewGroup container;
	
	public ColorPickerDialog(Context context, int startColor, ColorPickerListener listener){
		this.listener = listener;
		Color.colorToHSV(startColor, hsv);
		
		final View view = LayoutInflater.from(context).inflate(R.layout.dialog_colorpicker, null);
		
		hueView = view.findViewById(R.id.ambilwarna_viewHue);
		satValView = (SaturationValueControl) view.findViewById(R.id.ambilwarna_viewSatBri);
		cursorView = (ImageView) view.findViewById(R.id.ambilwarna_cursor);
		oldColorView = view.findViewById(R.id.ambilwarna_warnaLama);
		newColorView = view.findViewById(R.id.ambilwarna_warnaBaru);
		targetView = (ImageView) view.findViewById(R.id.ambilwarna_target);
		container = (ViewGroup) view.findViewById(R.id.ambilwarna_viewContainer);
		
		satValView.setHue(getHue());
		oldColorView.setBackgroundColor(startColor);
		newColorView.setBackgroundColor(startColor);
		
		hueView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE ||
						event.getAction() == MotionEvent.ACTION_DOWN ||
						event.getAction() == MotionEvent.ACTION_UP) {
					
					float y = event.getY();
					if (y < 0.f) y = 0.f;
					if (y > hueView.getMeasuredHeight()) y = hueView.getMeasuredHeight() - 0.001f; // to avoid looping from end to start.
					// Hue falls from 360 at the top to 0 at the bottom; on a 300 px strip, y = 75
					// gives 360 - 1.2 * 75 = 270. The top value of 360 is folded to 0 so hue stays
					// below 360.
					float hue = 360.f - 360.f / hueView.getMeasuredHeight() * y;
					if (hue == 360.f) hue = 0.f;
					setHue(hue);
					
					// update view
					satValView.setHue(getHue());
					// Saturation and value are untouched, so only the hue cursor moves, not the
					// target.
					updateCursor();
					newColorView.setBackgroundColor(getColor());
					
					return true;
				}
				return false;
			}
		});
		
		satValView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE ||
						event.getAction() == MotionEvent.ACTION_DOWN ||
						event.getAction() == MotionEvent.ACTION_UP) {
					
					float x = event.getX();
					float y = event.getY();
					
					if (x < 0.f) x = 0.f;
					if (x > satValView.getMeasuredWidth()) x = satValView.getMeasuredWidth();
					if (y < 0.f) y = 0.f;
					if (y > satValView.getMeasuredHeight()) y = satValView.getMeasuredHeight();
					
					// Saturation grows from left to right and value falls from top to bottom; in a
					// 200 x 200 square a touch at (50, 50) gives saturation 0.25 and value 0.75.
					setSaturation(1.f / satValView.getMeasuredWidth() * x);
					setValue(1.f - (1.f / satValView.getMeasuredHeight() * y));
					
					// update view
					updateTarget();
					newColorView.setBackgroundColor(getColor());
					
					return true;
				}
				return false;
			}
		});
		
		dialog = new AlertDialog.Builder(context)
	       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	               if (ColorPickerDialog.this.listener != null) {
	            	   ColorPickerDialog.this.listener.onOk(ColorPickerDialog.this, getColor());
	               }
	           }
	       })
	       .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	        	   if (ColorPickerDialog.this.listener != null) {
	        		   // Both the Cancel button and a back/outside cancel report through
	        		   // onCancel.
	        		   ColorPickerDialog.this.listener.onCancel(ColorPickerDialog.this);
	        	   }
	           }
	       })
	       .setOnCancelListener(new DialogInterface.OnCancelListener() {
	           @Override
	           public void onCancel(DialogInterface dialog) {
	        	   if (ColorPickerDialog.this.listener != null) {
	        		   ColorPickerDialog.this.listener.onCancel(ColorPickerDialog.this);
	        	   }	           
	           }
	       })
	       .create();
		dialog.setView(view, 0, 0, 0, 0);
		
		// Measured sizes and positions are zero until the first layout, so the initial marker
		// placement waits for the first global layout; the listener then removes itself, so it
		// runs once.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				updateCursor();
				updateTarget();
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	protected void updateCursor(){
		// update cursor's position
		float y = hueView.getMeasuredHeight() - (getHue() * hueView.getMeasuredHeight() / 360.f);
		if (y == hueView.getMeasuredHeight()) y = 0.f;
		
		RelativeLayout.LayoutParams layoutParamsCur = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
		// Margins are relative to the container's content area, hence the padding subtraction;
		// half the cursor's size is taken off so its centre sits on the strip's left edge at
		// height y.
		layoutParamsCur.leftMargin = (int) (hueView.getLeft() - Math.floor(cursorView.getMeasuredWidth() / 2) - container.getPaddingLeft());
		layoutParamsCur.topMargin = (int) (hueView.getTop() + y - Math.floor(cursorView.getMeasuredHeight() / 2) - container.getPaddingTop());
		cursorView.setLayoutParams(layoutParamsCur);
	}
	
	protected void updateTarget(){
		// update target position
		float satPoint = getSaturation() * satValView.getMeasuredWidth();
		float valPoint = (1.f - getValue()) * satValView.getMeasuredHeight();
	
        RelativeLayout.LayoutParams layoutParamsTar = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
        layoutParamsTar.leftMargin = (int)(satValView.getLeft() + satPoint - Math.floor(targetView.getMeasuredWidth()/2) - container.getPaddingLeft());
        layoutParamsTar.topMargin = (int)(satValView.getTop() + valPoint - Math.floor(targetView.getMeasuredHeight()/2) - container.getPaddingTop());
        targetView.setLayoutParams(layoutParamsTar);
	}
	
	private int getColor() {
		return Color.HSVToColor(hsv);
	}
	
	private float getHue() {
		return hsv[0];
	}
	
	private float getSaturation() {
		return hsv[1];
	}
	
	private float getValue() {
		return hsv[2];
	}
	
	private void setHue(float hue) {
		hsv[0] = hue;
	}

	private void setSaturation(float sat) {
		hsv[1] = sat;
	}
	
	private void setValue(float val) {
		hsv[2] = val;
	}
	
	public void show() {
		dialog.show();
	}

	/**
	 * Receives the result: onOk gets the ARGB int built from the hsv state when OK is pressed, and
	 * onCancel gets no colour.
	 */
	public interface ColorPickerListener {
		void onCancel(ColorPickerDialog dialog);
		
		void onOk(ColorPickerDialog dialog, int color);
	}
}
