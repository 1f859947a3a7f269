/*
 * Draws a loading bar: setCompleted clamps the percent and asks for a redraw, and onDraw paints
 * the dark grey track, then the filled share in yellow-orange over it.
 */
package com.ixtenix.engine.splash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading bar under the splash logo; {@link #setCompleted(int)} takes the percent done.
 */
public class SplashScreenProgressBar extends View {

	private final Paint backgroundPaint = new Paint();
	private final Paint progressPaint = new Paint();
	private int completed;

	public SplashScreenProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		backgroundPaint.setColor(Color.DKGRAY);
		progressPaint.setColor(Color.rgb(255, 200, 0));
	}

	public void setCompleted(int percent) {
		// Clamped to 0 to 100: 150 draws a full bar and -5 an empty one.
		completed = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
		// Divides by 100f so fractions are kept: a 300 px wide view at 40 percent fills 120 px.
		canvas.drawRect(0, 0, getWidth() * completed / 100f, getHeight(), progressPaint);
	}
}
