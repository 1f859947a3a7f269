/*
 * Hosts the splash screen: a background image, a one-time tip text, a logo with a progress bar and
 * two extra images. Child views are looked up once in onFinishInflate, so every other method
 * assumes inflation from a layout that contains those ids. Callers set the tip, push progress
 * values, register a one-shot first-draw callback and finally call hideNow, which hands control to
 * the native activity's first scene. While visible the view consumes all touches.
 */
package com.ixtenix.engine.splash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtenix.engine.EngineApplication;
import com.ixtenix.engine.R;
import com.ixtenix.engine.ui.O7TextView;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

public class SplashView extends RelativeLayout {

	private static final String TAG = SplashView.class.getSimpleName();

	private ImageView splashViewImage;
	private O7TextView splashViewTip;
	private ImageView splashViewLogo;
	private SplashScreenProgressBar splashViewProgressBar;
	private ImageView appNameTranslation;
	private ImageView chineseWarningImage;

	/**
	 * One-shot listener: onDraw runs it once and then clears it, so a later setOnFirstDrawCallback
	 * is needed to fire again.
	 */
	private OnSplashDrawCallback callback;

	/**
	 * Set after the first non-empty tip is applied; it locks out later setSplashTip calls.
	 */
	private boolean splashTipShown = false;

	public SplashView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SplashView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		splashViewImage = (ImageView) findViewById(R.id.splashViewImage);
		splashViewTip = (O7TextView) findViewById(R.id.splashViewTip);
		splashViewLogo = (ImageView) findViewById(R.id.splashViewLogo);
		splashViewProgressBar = (SplashScreenProgressBar) findViewById(R.id.splashViewProgressBar);

		appNameTranslation = (ImageView) findViewById(R.id.appNameTranslation);
		chineseWarningImage = (ImageView) findViewById(R.id.chineseGpidImage);

		// The font path comes from a string resource, so the font can be changed without code
		// changes; an empty value keeps the default typeface.
		String fontPath = getContext().getResources().getString(R.string.splash_screen_text_font);

		if (fontPath != null && !fontPath.isEmpty()) {
			try {
				Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontPath);
				splashViewTip.setTypeface(tf);
			} catch (Exception e) {
				// A missing or unreadable font asset only logs the stack trace, and the tip keeps
				// its default typeface.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Treats null and "" alike; used to ignore empty tips.
	 */
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() <= 0;
	}

	public void setSplashTip(String str) {
		setSplashTip(str, null);
	}

	public void setSplashTip(String str, Integer hexColor) {
		setSplashTip(str, hexColor, null);
	}

	public void setSplashTip(String str, Integer hexColor, Integer hexColorOutline) {
		setSplashTip(str, hexColor, hexColorOutline, false);
	}

	public void setSplashTip(String str, Integer hexColor, Integer hexColorOutline, boolean useShadow) {
		Logger.debug(TAG, "SplashView debug SplashView.setSplashTip() 1 called with %s, hexColor = %s, hexColorOutline = %s",
				str, hexColor, hexColorOutline);
		if (!isNullOrEmpty(str) && !splashTipShown) { // Will allow to set tip only once. Repeated calls will have no influence.
			Logger.debug(TAG, "SplashView debug SplashView.setSplashTip() 2 called with %s", str);

			// String.split drops trailing empty parts, so "a\nb\n" counts as 2 lines, not 3.
			int linesNumber = str.split("\n").length;

			// Use single line height (3) as a base.
			float downscale;
			// A 3-line tip keeps full size (downscale 1). Any other count, e.g. 1 or 4 lines, is
			// scaled to 0.75 against that 3-line base.
			if (linesNumber == 3) {
				downscale = 1;
			} else {
				downscale = 0.75f;
			}

			splashViewTip.configureMultiLineDownScale(3, downscale);
			splashViewTip.setMaxLines(linesNumber);

			splashViewTip.setText(str);

			if (hexColor != null) {
				// Forces full alpha so an RGB value such as 0x336699 becomes opaque 0xFF336699
				// rather than invisible.
				hexColor |= 0xFF000000;
				splashViewTip.setTextColor(hexColor);
			}

			if (hexColorOutline != null) {
				hexColorOutline |= 0xFF000000;
				// Without a shadow the outline is a 3dp glow with zero offset around the glyphs.
				float shadowRadius = Util.convertDpToPx(getContext().getResources().getDisplayMetrics(), 3);

				if (useShadow) {
					// With useShadow the effect becomes a tighter 1dp blur shifted 4 pixels down,
					// a drop shadow instead of an outline.
					shadowRadius = Util.convertDpToPx(getContext().getResources().getDisplayMetrics(), 1);
					splashViewTip.setUseShadow(true);
					splashViewTip.setShadowLayer(shadowRadius, 0, 4, hexColorOutline);
				} else {
					splashViewTip.setShadowLayer(shadowRadius, 0, 0, hexColorOutline);
				}
			} else {
				// Clears any shadow layer left from the layout or earlier styling.
				splashViewTip.setShadowLayer(0, 0, 0, 0);
			}

			splashViewTip.setVisibility(View.VISIBLE);
			splashTipShown = true;
		}
	}

	public void setSplashProgress(float progress) {
		splashViewLogo.setVisibility(View.VISIBLE);
		splashViewProgressBar.setVisibility(View.VISIBLE);
		// Progress is a 0..1 fraction turned into a truncated percent, e.g. 0.427 becomes 42.
		splashViewProgressBar.setCompleted((int) (progress * 100));
		// Only when the active store settings ask for it (BaseStoreSettings returns false by
		// default) are the alternative logo and the two extra images shown.
		if (EngineApplication.nativeActivity != null && EngineApplication.nativeActivity.getSettings().showGpidOnLoadingScreen()) {
			splashViewLogo.setImageResource(R.drawable.ttf_logo);
			appNameTranslation.setVisibility(View.VISIBLE);
			chineseWarningImage.setVisibility(View.VISIBLE);
		}
	}

	public void hideNow() {
		Logger.debug(TAG, "hideNow");
		// Checked before hiding so onFirstSceneInit runs only on the call that actually hides the
		// view; repeat calls do nothing more.
		boolean shown = getVisibility() != View.GONE;
		setVisibility(View.GONE);
		if (shown && EngineApplication.nativeActivity != null) {
			EngineApplication.nativeActivity.onFirstSceneInit();
		}
	}

	public boolean isVisible() {
		return isShown();
	}

	public interface OnSplashDrawCallback {
		public void execute();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (callback != null) {
			callback.execute();
			callback = null;
		}
	}

	public void setOnFirstDrawCallback(OnSplashDrawCallback callback) {
		this.callback = callback;
	}

	/**
	 * swallow clicks
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch, so views under the splash get no input while it is
		// showing.
		return true;
	}

}
