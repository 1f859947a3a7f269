package com.cybeto.sdk.adunit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * Stand-in for the Bee7 SDK's spinner shown while a click redirects to the store.
 */
public class DialogSpinnerRedirect extends Dialog {

    public DialogSpinnerRedirect(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
