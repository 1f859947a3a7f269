/*
 * Shows a fullscreen dialog holding a Facebook LikeView for the page whose id is read from string
 * resources, under a text line with an optional asset font. The constructor sets up the window and
 * then calls setup. setup checks the required strings, inflates the layout, builds the LikeView
 * and puts it into the intercepting layout below. That layout reports each finger lift to the
 * engine, and every dismissal sends the engine a cancel message.
 */
package com.ixtenix.engine.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.widget.LikeView;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.engine.R;

public class FacebookLikePopupDialog extends Dialog {

    private final Activity mActivity;

    public FacebookLikePopupDialog(Activity activity) {
        super(activity, R.style.O7DialogTheme);

        this.mActivity = activity;
        // Touches outside the window leave it open, so the close button is the visible way out.
        setCanceledOnTouchOutside(false);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setup();
    }

    public void setup() {
        String facebookLikeObjectId = this.getContext().getResources().getString(R.string.facebook_like_object_id);
        // Both strings are checked before anything is inflated, so an empty resource makes the
        // constructor throw IllegalStateException.
        Preconditions.checkState(!Strings.isNullOrEmpty(facebookLikeObjectId), "facebook_like_object_id has to be set if you want to use FacebookLikePopupDialog!");

        String facebookLikePopupText = this.getContext().getResources().getString(R.string.facebook_like_popup_text);
        Preconditions.checkState(!Strings.isNullOrEmpty(facebookLikePopupText), "facebook_like_popup_text has to be set if you want to use FacebookLikePopupDialog!");

        setContentView(R.layout.facebook_like_popup);

        String fontFileName = this.getContext().getResources().getString(R.string.fb_like_screen_text_font);

        // The font is optional: an empty name keeps the layout's typeface, and a missing or bad
        // asset is caught and printed, leaving the text unchanged.
        if (fontFileName != null && !fontFileName.isEmpty()) {
            try {
                Typeface font = Typeface.createFromAsset(getContext().getAssets(), fontFileName);
                TextView facebookLikePopupTextView = (TextView) findViewById(R.id.facebookLikePopupText);
                facebookLikePopupTextView.setTypeface(font);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LikeView likeView = new LikeView(mActivity);
        likeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The id is treated as a page, with the LikeView's auxiliary view placed below the button.
        likeView.setObjectIdAndType(facebookLikeObjectId, LikeView.ObjectType.PAGE);
        likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.BOTTOM);
        likeView.setForegroundColor(Color.BLACK);

        ((FacebookClickInterceptRelativeLayout)findViewById(R.id.facebookLikeButtonWrapper2)).addView(likeView);

        findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // Runs on every dismissal, including the close button's dismiss() call, so the engine gets
        // _NativeDialogCancelled each time the popup goes away.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dialog was cancelled
                EngineHelper.sendMessage("_NativeDialogCancelled", "");
            }
        });
    }

    /**
     * The cast in setup needs the layout's facebookLikeButtonWrapper2 view to be of this class.
     */
    static public class FacebookClickInterceptRelativeLayout extends RelativeLayout {

        public FacebookClickInterceptRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public FacebookClickInterceptRelativeLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public FacebookClickInterceptRelativeLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Reports only the lift of a touch, and before super passes the event on, so the
            // message goes out whether or not the like itself completes.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                EngineHelper.sendMessageFB("LikeButtonPressed", "true");
            }

            return super.dispatchTouchEvent(ev);
        }
    }
}
