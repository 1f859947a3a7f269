/*
 * Presents an external offer's icon, name, description and call-to-action text in a full-screen
 * dialog. The constructor enables hardware acceleration on API 11 and above, inflates the layout
 * and looks up the views. onCreate stretches the window to fill the screen. setup(offer) must run
 * before showing to bind the offer, apply the font and set the texts. The close icon and the back
 * key both go through hide(false), which lets the offer's callback veto closing. hide(true)
 * dismisses without asking.
 */
package com.cybeto.gamewall.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cybeto.gamewall.R;
import com.cybeto.gamewall.interfaces.Bee7ExternalOffer;
import com.cybeto.gamewall.views.Bee7ImageView;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

public class ExternalOfferDialog extends Bee7Dialog {

    /**
     * Only used as the log tag when font loading fails.
     */
    private static final String TAG = ExternalOfferDialog.class.toString();

    private TextView title;
    private TextView description;
    private Bee7ImageView icon;

    /**
     * Null until setup runs. While it is null, hide(false) closes without consulting any callback.
     */
    private Bee7ExternalOffer externalOffer;

    private Bee7ImageView closeIcon;
    private Button downloadButton;

    private View offerContainer;

    @SuppressWarnings("deprecation")
    public ExternalOfferDialog(Context context) {
        super(context);

        // The hardware-acceleration window flag exists only from API 11, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 11) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        setContentView(R.layout.gamewall_external_offer_dialog);

        icon = (Bee7ImageView) findViewById(R.id.gamewallGamesListItemIcon);
        title = (TextView) findViewById(R.id.gamewallGamesListItemTitle);
        description = (TextView) findViewById(R.id.gamewallGamesListItemDescription);

        closeIcon = (Bee7ImageView) findViewById(R.id.close_icon);
        offerContainer = findViewById(R.id.offerContainer);
        downloadButton = (Button) findViewById(R.id.external_offer_button);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs when the dialog is first created, so the fill-parent size takes effect on first
        // show, overriding the default wrap sizing.
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    }

    /**
     * offer must be non-null, because its getters are called without a check. Each view is
     * optional, and a view absent from the layout is simply skipped.
     */
    public void setup(Bee7ExternalOffer offer) {
        externalOffer = offer;

        if (icon != null) {
            icon.setImageDrawable(offer.getIcon());
            // Returning true consumes every touch on the icon, so the icon never passes taps on to
            // other handlers.
            icon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        if (closeIcon != null) {
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide(false);
                }
            });
        }

        // A font failure is logged at debug level, and the texts are still set below with the
        // default typeface.
        try {
            String fontFile = getContext().getResources().getString(R.string.bee7_font_file);
            if (Utils.hasText(fontFile)) {
                Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontFile);
                if (title != null)
                    title.setTypeface(font);
                if (description != null)
                    description.setTypeface(font);
                if (downloadButton != null)
                    downloadButton.setTypeface(font);
            }
        } catch (Exception ex) {
            Logger.debug(TAG, ex, "Failed to load font");
        }

        if (title != null)
            title.setText(offer.getName());
        // A null description or CTA text keeps whatever text the layout defines.
        if (description != null && offer.getLocalizedDescription() != null)
            description.setText(offer.getLocalizedDescription());
        if (downloadButton != null && offer.getCtaText() != null)
            downloadButton.setText(offer.getCtaText());
    }

    public void hide(boolean force) {
        if (force) {
            dismiss();
        } else {
            // The callback's onClose result decides the outcome: false keeps the dialog open, and
            // true or no callback lets it dismiss.
            if (externalOffer != null && externalOffer.getOfferCallback() != null) {
                boolean close = externalOffer.getOfferCallback().onClose(externalOffer);

                if (!close) {
                    // don't close
                    return;
                }
            }

            dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        hide(false);
    }

    /**
     * Returns the offer container, which is null if the layout lacks that view.
     */
    public View getRootView() {
        return offerContainer;
    }
}
