/*
 * Shows a reward notice with an amount and a currency icon, which closes when its container is
 * tapped or after a timer. The constructor inflates the layout, looks up the views, applies an
 * optional asset font and wires tap-to-dismiss on the container. show(amount, icon) fills those
 * views before displaying the dialog and scheduling the timed dismiss.
 */
package com.cybeto.gamewall.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybeto.gamewall.R;
import com.cybeto.sdk.common.util.Utils;

public class DialogFreeReward extends Bee7Dialog {

    private LinearLayout dialogContainer;
    private TextView textRewardAmount;

    private ImageView iconVirtualCurrency;

    /**
     * Created on the constructing thread's looper, so the timed dismiss is posted back to that
     * thread.
     */
    private Handler dismissHandler = new Handler();

    public DialogFreeReward(Context context)
    {
        super(context);

        setContentView(R.layout.gamewall_dialog_free_reward);

        this.dialogContainer = (LinearLayout)findViewById(R.id.dialog_free_reward_container);

        this.textRewardAmount = (TextView)findViewById(R.id.bee7_dialog_reward_free_text_amount);

        this.iconVirtualCurrency = (ImageView)findViewById(R.id.bee7_dialog_reward_free_virtualcurrency);

        // A missing font resource or asset throws here and is swallowed, so the dialog still
        // builds with the layout's default typeface.
        try {
            String fontFile = getContext().getResources().getString(R.string.bee7_font_file);
            // A blank font name skips custom fonts. Otherwise the name is resolved under the
            // assets "fonts/" folder.
            if(Utils.hasText(fontFile))
            {
                Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/"+fontFile);
                this.textRewardAmount.setTypeface(font);
            }
        }
        catch(Exception e){}

        // If the layout has no container view, no tap closes the dialog through this class, and
        // only the timer does.
        if(this.dialogContainer!=null)
        {
            this.dialogContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    public void show(String amount, Drawable icon)
    {
        // A null or empty amount leaves the text as the layout or an earlier showing left it.
        if(!TextUtils.isEmpty(amount))
        {
            this.textRewardAmount.setText(amount);
        }

        if(icon!=null)
        {
            try{
                this.iconVirtualCurrency.setImageDrawable(icon);
            }
            catch(Exception e){}
        }

        // Shown before the timer is armed, so the 7500 ms count starts from display.
        show();

        // Auto-dismiss fires 7500 ms after showing, even if the user already closed the dialog. A
        // dismiss still pending from an earlier showing is dropped first.
        dismissHandler.removeCallbacksAndMessages(null);
        dismissHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                   dismiss();
            }
        }, 7500);
    }

}
