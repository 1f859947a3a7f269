/*
 * Gives a view pressed feedback by multiplying its image, or else its background, with mid grey on
 * touch down, and clears the filter on up or cancel. An up inside the view's bounds goes to
 * onRelease and anywhere else to onCancel; both only clear the filter here, and overriding them
 * adds behaviour.
 */
package com.ixtenix.funnetworks.ui.event;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * A button's touch: darkens it while pressed; onRelease when let go on it, onCancel when let go
 * off it or cancelled.
 */
public class ButtonOnActionTouchListener implements View.OnTouchListener {

	private static final int PRESSED_COLOR = 0xFF808080;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onPress(view, event);
			break;
		case MotionEvent.ACTION_UP:
			// Coordinates are relative to the view, so inside means 0 <= x < width and 0 <= y <
			// height; on a 100-wide view, x = 100 counts as outside.
			if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < view.getWidth() && event.getY() < view.getHeight()) {
				onRelease(view, event);
			} else {
				onCancel(view, event);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			onCancel(view, event);
			break;
		default:
			break;
		}
		// Always consumes the event, so the view's own touch handling, including click listeners,
		// does not run.
		return true;
	}

	public void onPress(View view, MotionEvent event) {
		if (view instanceof ImageView) {
			((ImageView) view).setColorFilter(PRESSED_COLOR, PorterDuff.Mode.MULTIPLY);
		} else if (view.getBackground() != null) {
			view.getBackground().setColorFilter(PRESSED_COLOR, PorterDuff.Mode.MULTIPLY);
		}
		view.invalidate();
	}

	public void onRelease(View view, MotionEvent event) {
		removeColorFilter(view);
	}

	public void onCancel(View view, MotionEvent event) {
		removeColorFilter(view);
	}

	protected void removeColorFilter(View view) {
		if (view instanceof ImageView) {
			((ImageView) view).clearColorFilter();
		}
		Drawable background = view.getBackground();
		if (background != null) {
			background.clearColorFilter();
		}
		view.invalidate();
	}
}
