package com.ixtenix.gamewall.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner over the wall while a mini game or an ad opens; it cannot be cancelled.
 */
public class GWDialogSpinner extends Dialog {

    public GWDialogSpinner(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(activity));
        // A transparent window background leaves only the spinner visible over the wall.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses do not close it, so whoever shows it must dismiss it.
        setCancelable(false);
    }
}
