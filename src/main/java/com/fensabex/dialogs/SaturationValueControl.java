package com.fensabex.dialogs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/**
 * The square of ColorPickerDialog for the current hue: saturation grows from left to right and
 * value from bottom to top.
 */
public class SaturationValueControl extends View
{
	private final Paint paint = new Paint();
	/**
	 * Saturation and value stay at 1, so HSVToColor gives the pure hue for the right edge; only
	 * the hue ever changes.
	 */
	private final float[] hsv = { 0.f, 1.f, 1.f };

	public SaturationValueControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Hardware layers draw a ComposeShader of two gradients only from API 28 on.
		if(Build.VERSION.SDK_INT < 28)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	void setHue(float hue)
	{
		// Hue is in degrees, 0 to 360, as Color.HSVToColor takes it.
		hsv[0] = hue;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float width = getMeasuredWidth();
		float height = getMeasuredHeight();

		// white to the pure hue across, multiplied by white to black downwards
		Shader saturation = new LinearGradient(0.f, 0.f, width, 0.f, Color.WHITE, Color.HSVToColor(hsv), Shader.TileMode.CLAMP);
		Shader value = new LinearGradient(0.f, 0.f, 0.f, height, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		// MULTIPLY of the two gradients gives white at top left, the pure hue at top right, and
		// black along the whole bottom edge.
		paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(0.f, 0.f, width, height, paint);
	}
}
