/*
 * Draws a fixed "Like" label whose setters only store values, unlike the SDK's LikeView, which
 * loads the object and performs likes.
 */
package com.facebook.share.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** Stand-in for the Facebook SDK's like button: a plain view with the word "Like". */
public class LikeView extends TextView {

	public enum ObjectType {
		PAGE
	}

	public enum AuxiliaryViewPosition {
		BOTTOM
	}

	private String objectId;
	private ObjectType objectType;
	private AuxiliaryViewPosition auxiliaryViewPosition;

	public LikeView(Context context) {
		super(context);
		setText("Like");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(120, 160, 230));
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, padding / 2, padding, padding / 2);
	}

	public void setObjectIdAndType(String objectId, ObjectType objectType) {
		this.objectId = objectId;
		this.objectType = objectType;
	}

	public void setAuxiliaryViewPosition(AuxiliaryViewPosition position) {
		this.auxiliaryViewPosition = position;
	}

	public void setForegroundColor(int color) {
		setTextColor(color);
	}
}
