/*
 * Custom game wall header that resizes the inherited layout to fit the current screen. Sizes are
 * given in a 960x1440 design space. calculateScaledSize turns each design size into pixels by
 * fitting that design frame to the default display. The constructor applies these sizes to the
 * header, close button, title row and title text, and it wires the close button to the callback's
 * onClose.
 */
package com.ixtenix.herodash.gamewall;

import android.content.Context;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cybeto.gamewall.interfaces.GamewallHeaderCallbackInterface;
import com.cybeto.gamewall.views.AutoResizeSingleLineTextView;
import com.cybeto.gamewall.views.Bee7ImageView;
import com.cybeto.gamewall.views.CustomGameWallHeader;
import com.ixtenix.herodash.R;

public class HeroDashGameWallHeader extends CustomGameWallHeader {
    private static final String TAG = "com.ixtenix.herodash.gamewall.HeroDashGameWallHeader";

    public HeroDashGameWallHeader(Context context, GamewallHeaderCallbackInterface gamewallHeaderCallbackInterface) {
        super(context, gamewallHeaderCallbackInterface);
        // The sizing reads rootView, so it can only run after the superclass constructor has
        // finished.
        init();
    }

    private void init() {
        setScaledSizes();
    }


    private void setScaledSizes() {
        //  Header
        RelativeLayout header = (RelativeLayout) rootView.findViewById(R.id.gamewall_header);
        RelativeLayout.LayoutParams paramsHeader = (RelativeLayout.LayoutParams) header.getLayoutParams();
        // The header is 135 design pixels tall.
        paramsHeader.height = calculateScaledSize(135.0);
        setLayoutParams(paramsHeader);

        //Close button
        Bee7ImageView closeButton = (Bee7ImageView) rootView.findViewById(R.id.gamewallHeaderButtonClose);
        RelativeLayout.LayoutParams paramsClose = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        paramsClose.height = calculateScaledSize(112.0);
        paramsClose.width = calculateScaledSize(111.0);
        paramsClose.rightMargin = calculateScaledSize(10.0);
        paramsClose.topMargin = calculateScaledSize(16.0);
        closeButton.setLayoutParams(paramsClose);
        // A tap on the close button goes to the callback interface given to the constructor.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gamewallHeaderCallbackInterface.onClose();
            }
        });

        LinearLayout titleLayout = (LinearLayout) rootView.findViewById(R.id.layout1);
        RelativeLayout.LayoutParams paramsLayout1 = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
        paramsLayout1.leftMargin = calculateScaledSize(20.0);
        titleLayout.setLayoutParams(paramsLayout1);

        AutoResizeSingleLineTextView title = (AutoResizeSingleLineTextView) rootView.findViewById(R.id.gamewallHeaderTitleView);
        title.setText(title.getText() + " ");
        // The size is in raw pixels, so the already scaled value is not scaled again by screen
        // density.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateScaledSize(75.0));
    }


    //design sizes
    private int calculateScaledSize(double size) {
        //design is for aspect 2:3
        int width = 960;
        // The design frame is 960 wide and 1440 tall, which is a 2:3 ratio of about 0.667.
        int height = 1440;

        double displayRatio;
        double designRatio;
        // The display size is read again on every call, so each size uses the screen as it is at
        // that moment.
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        displayRatio = (float) (display.getWidth()) / (float) (display.getHeight());
        designRatio = (float) (width) / (float) (height);
        // A screen wider than 2:3 scales by height, otherwise by width. For 1920x1080, 1.78 >
        // 0.667, so a 135 size gives 135*1080/1440 = 101. For 1080x1920, 0.5625 < 0.667, so it
        // gives 135*1080/960 = 151.875, which the int cast cuts to 151.
        if (displayRatio > designRatio) {
            return (int) (size * display.getHeight() / (double) (height));
        } else {
            return (int) (size * display.getWidth() / (double) (width));
        }
    }
}
