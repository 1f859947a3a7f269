package com.ixtenix.engine.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Preconditions;

/**
 * Draws its text in two passes, a stroked outline and then a fill on top, and scales the text size
 * so the wrapped text fills the view's height. Without useShadow, the shadow set on TextView is
 * not drawn and only sets the outline.
 */
public class O7TextView extends TextView{
	
	public O7TextView(Context context) {
		super(context);
	}

	public O7TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public O7TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private StaticLayout staticLayoutOutline;
	private StaticLayout staticLayoutText;

	private int color;
	private int strokeColor;
	private float strokeWidth;

	private float original_text_size_;
	private Paint.Join stroke_join_ = Paint.Join.ROUND;
	private Layout.Alignment alignment_ = null;

	private TextPaint textPaint;
	private TextPaint textPaintOutline;

	private boolean useShadow;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Take the colour set in XML. setTextColor keeps this field in step afterwards.
		color = getCurrentTextColor();

		initPaint();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Resize first so that initPaint copies the new text size into both paints.
		resizeText();

		initPaint();
	}

	private static final boolean includePadding = true;
	private static final float spacingMult = 1.0f;
	private static final float spacingAdd = 0.0f;

	@Override
	protected void onDraw(Canvas canvas) {
		if (useShadow) {
			// Use TextView default drawing (which is shadow)
			super.onDraw(canvas);
			return;
		}

		// Lay out and draw inside the padding, as calcSize measures the text
		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

		/*
		 * We need two separate layout's - one for text outline and one for text
		 * so that outline is more prominent
		 */
		staticLayoutOutline = new StaticLayout(getText(), textPaintOutline, width,
				alignment_, spacingMult, spacingAdd, includePadding);
		staticLayoutText = new StaticLayout(getText(), textPaint, width, alignment_,
				spacingMult, spacingAdd, includePadding);

		// Draw layout's to canvas
		canvas.save();
		// The layouts were built for the width inside the padding, so shift the origin to the
		// padded corner to match.
		canvas.translate(getPaddingLeft(), getPaddingTop());
		// Outline goes first so that the fill covers the inner half of the stroke.
		staticLayoutOutline.draw(canvas);
		staticLayoutText.draw(canvas);
		canvas.restore();
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		this.color = color;
	}

	@Override
	public void setShadowLayer(float radius, float dx, float dy, int color) {
		super.setShadowLayer(radius, dx, dy, color);
		// The shadow radius becomes the outline stroke width and the shadow colour its stroke
		// colour. Changes reach the paints at the next onMeasure.
		this.strokeWidth = radius;
		this.strokeColor = color;
	}

	private void initPaint() {
		if (textPaint == null) {
			textPaint = new TextPaint();
		}
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(getTextSize());
		textPaint.setColor(color);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTypeface(getTypeface());

		if (textPaintOutline == null) {
			textPaintOutline = new TextPaint();
		}
		textPaintOutline.setAntiAlias(true);
		textPaintOutline.setTextSize(getTextSize());
		textPaintOutline.setColor(strokeColor);
		textPaintOutline.setStyle(Paint.Style.STROKE);
		textPaintOutline.setTypeface(getTypeface());

		textPaintOutline.setStrokeWidth(strokeWidth);
		if (stroke_join_ == null) {
			stroke_join_ = Paint.Join.ROUND;
		}
		textPaintOutline.setStrokeJoin(stroke_join_);

		// Alignment follows TextView's own layout once one exists and stays null until then.
		if (getLayout() != null) {
			alignment_ = getLayout().getAlignment();
		}
	}


	/**
	 * Multiline down-scaling
	 */

	/**
	 * Should text size be reduced for multi-line text?
	 */
	private boolean enableMultiLineDownScale = false;

	/**
	 * Number of lines which should trigger down-scale
	 */
	private int multiLineDownScaleLineLimit = Integer.MAX_VALUE;

	/**
	 * Text scale factor
	 *
	 * NOTE: Value should be 0 < scale < 1.0
	 */
	private float multiLineDownScaleFactor = 1f;



	// ============================================================
	// Sizing
	// ============================================================

	private float minTextSize = 1;

	private float maxTextSize = Float.MAX_VALUE;

	public void resizeText() {
		// Start each pass from the last fitted size, which is 0 before the first fit. This way
		// calcSize searches from the previous result.
		if (original_text_size_ != 0) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, original_text_size_);
		}

		String text = getText().toString();

		// Don't do anything with strings of length zero
		if (text.length() == 0) {
			return;
		}

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		// For wrap_content dimensions use the background's intrinsic size
		if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT
				&& getBackground() != null) {
			width = getBackground().getIntrinsicWidth();
		}
		if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
				&& getBackground() != null) {
			height = getBackground().getIntrinsicHeight();
		}

		// If width/height are zero delay and resize text
		if (width == 0 || height == 0) {
			return;
		}

		final float targetFontSizePixels = calcSize(text, width, height);

		// getLineCount reflects the layout at the current size, not at targetFontSizePixels.
		// Example: a target of 40px with factor 0.8 gives 32px.
		setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(enableMultiLineDownScale && getLineCount() >= multiLineDownScaleLineLimit)
						? targetFontSizePixels * multiLineDownScaleFactor
						: targetFontSizePixels
		);

		// Stores the size after any down-scaling, so the next pass starts from it.
		original_text_size_ = getTextSize();
	}


	/**
	 * Steps the size 1px at a time from the current size to the largest size whose wrapped height
	 * fits the padded height, bounded by min and max. Example: at 20px the height is 90 of 100; at
	 * 24px it is 101, so the result is 23. Each step builds a StaticLayout.
	 */
	private float calcSize(final String text, final int width, final int height) {

		float textSize = getTextSize();

		int hp = height - (getPaddingTop() + getPaddingBottom());
		int wp = width - (getPaddingLeft() + getPaddingRight());

		final int h1 = calcHeight(textSize, wp, text);
		int h2;

		// An exact fit only needs clamping to the limits.
		if (h1 == hp) {
			// already fits exactly, just clamp to the limits
			if (textSize >= maxTextSize) {
				return maxTextSize;
			} else if (textSize <= minTextSize) {
				return minTextSize;
			} else {
				return textSize;
			}
		} else if (h1 < hp) {
			// we're too small, try to expand
			for (textSize = textSize + 1; textSize <= maxTextSize; textSize++) {
				h2 = calcHeight(textSize, wp, text);
				if (h2 > hp) {
					// retreat
					return textSize - 1;
				}
			}
			return maxTextSize;
		} else {
			// we're too large, throttle down
			for (textSize = textSize - 1; textSize >= minTextSize; textSize--) {
				h2 = calcHeight(textSize, wp, text);
				if (h2 <= hp) {
					// snug fit
					return textSize;
				}
			}
			return minTextSize;
		}
	}

	private int calcHeight(final float size, final int width, final CharSequence text) {

		// Measures on a copy, so the view's own paint keeps its size.
		TextPaint tp = new TextPaint(getPaint());
		tp.setTextSize(size);

		StaticLayout layout = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
		return layout.getHeight();
	}


	/**
	 * Configure multi-line down-scaling.
	 *  - should size be adjusted when n lines is reached
	 *  - what is value of down-scale factor
	 *
	 * NOTE: Use before onMeasure method is called.
	 *
	 * @param lineLimit Line limit
	 * @param downScaleFactor Down-scale factor
	 */
	public void configureMultiLineDownScale(int lineLimit, float downScaleFactor) {
		enableMultiLineDownScale = true;
		multiLineDownScaleLineLimit = lineLimit;
		multiLineDownScaleFactor = downScaleFactor;
	}

	public void setMinTextSize(float minTextSize) {
		// A violation throws IllegalStateException. Layout is requested only when the current size
		// is below the new minimum.
		Preconditions.checkState(minTextSize > 0, "minTextSize must be > 0");
		Preconditions.checkState(minTextSize <= maxTextSize, "minTextSize must be <= max text size");
		this.minTextSize = minTextSize;
		if (getTextSize() < minTextSize) {
			requestLayout();
			invalidate();
		}
	}

	public float getMinTextSize() {
		return minTextSize;
	}

	public void setMaxTextSize(float maxTextSize) {
		// The maximum is only checked against the minimum and must be set at or above it.
		Preconditions.checkState(maxTextSize >= minTextSize, "maxTextSize must be >= min text size");
		this.maxTextSize = maxTextSize;
		if (getTextSize() > maxTextSize) {
			requestLayout();
			invalidate();
		}
	}

	public float getMaxTextSize() {
		return maxTextSize;
	}

	/**
	 * Nothing is invalidated here, so the change shows at the next draw.
	 */
	public void setUseShadow(boolean useShadow) {
		this.useShadow = useShadow;
	}
}
