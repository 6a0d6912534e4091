/*
 * Draws an ImageView's content and then a rectangular outline over it, using one shared stroke
 * Paint. The constructors build that Paint from the field defaults. Each setter stores its value
 * and copies it straight into the Paint, so onDraw only reads the Paint and the width field.
 */
package com.fensabex.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BorderImageView extends ImageView {

	/**
	 * Stroke-only paint for the outline. It is created by initPaint in every constructor, so
	 * setters called afterwards always have it to update.
	 */
	private Paint paint;
	private BorderStyle borderStyle = BorderStyle.SOLID;
	private int borderWidth = 1;
	private int borderColor = Color.BLACK;

	public BorderImageView(Context context) {
		super(context);
		initPaint();
	}

	public BorderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public BorderImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(borderWidth);
		paint.setColor(borderColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Every edge is inset by the border width, so no stroke is clipped by the view bounds.
		canvas.drawRect(borderWidth, borderWidth, getWidth() - borderWidth,
				getHeight() - borderWidth, paint);
	}

	public enum BorderStyle {
		SOLID, DASHED
	}

	public BorderStyle getBorderStyle() {
		return borderStyle;
	}

	public void setBorderStyle(BorderStyle borderStyle) {
		this.borderStyle = borderStyle;
		// DASHED draws 10-pixel dashes separated by 20-pixel gaps, starting at phase 0. Any other
		// style clears the effect, which gives a solid line.
		if (borderStyle == BorderStyle.DASHED)
			paint.setPathEffect(new DashPathEffect(new float[] { 10, 20 }, 0));
		else
			paint.setPathEffect(null);
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		paint.setStrokeWidth(borderWidth);
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
		paint.setColor(borderColor);
	}
}
