/*
 * A plain dialog without a title, built from the gw_dialog_no_internet layout; its OK button
 * dismisses it.
 */
package com.ixtenix.gamewall.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.ixtenix.gamewall.R;

/**
 * Tells the user an offer needs an internet connection; OK closes it.
 */
public class GWDialogNoInternet extends Dialog {

    public GWDialogNoInternet(Activity activity) {
        super(activity);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gw_dialog_no_internet);
        findViewById(R.id.button_no_internet_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
