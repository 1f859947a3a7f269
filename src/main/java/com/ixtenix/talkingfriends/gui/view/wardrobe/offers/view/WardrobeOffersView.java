/*
 * Shows offers by name and switches between a loading indicator, the filled rows and a "none"
 * message. The child views are looked up once after inflation, so the other methods work only on a
 * view inflated from a layout that holds those ids. init then wires the close button to fire CLOSE
 * on the given state manager. The bottom padding tracks the banner's height.
 */
package com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.R;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.util.List;

/**
 * The offers list with its header, "earn" text, currency line, loading indicator and close
 * button; the close button fires WardrobeAction.CLOSE on the state manager.
 */
public class WardrobeOffersView extends LinearLayout {

    private TextView headerText;
    private View earnText;
    private View currencyLayout;
    private View loadingView;
    private View noOffersText;
    private LinearLayout offersList;

    public WardrobeOffersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs once the layout's children exist; until then every field is null and the methods below
     * would fail.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerText = (TextView) findViewById(R.id.offersHeaderText);
        earnText = findViewById(R.id.offersEarnText);
        currencyLayout = findViewById(R.id.offersCurrencyLayout);
        loadingView = findViewById(R.id.offersLoading);
        noOffersText = findViewById(R.id.offersNone);
        offersList = (LinearLayout) findViewById(R.id.offersList);
    }

    public void init(final UiStateManager stateManager) {
        findViewById(R.id.offersClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stateManager.fireAction(WardrobeAction.CLOSE);
            }
        });
    }

    public void setShouldHideEarnTextView(boolean hide) {
        earnText.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void hideCurrencyLayout() {
        currencyLayout.setVisibility(View.GONE);
    }

    public void showHeaderText() {
        headerText.setVisibility(View.VISIBLE);
    }

    /**
     * Clears old rows and the "none" message, so only the indicator shows until updateView runs.
     */
    public void showOffersLoading() {
        offersList.removeAllViews();
        noOffersText.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds every row from the list, so offers must be non-null. An empty list leaves no rows
     * and shows the "none" message; three offers give three plain text rows.
     */
    public void updateView(List<OfferProvider.Offer> offers) {
        loadingView.setVisibility(View.GONE);
        offersList.removeAllViews();
        for (OfferProvider.Offer offer : offers) {
            TextView row = new TextView(getContext());
            row.setText(offer.getName());
            offersList.addView(row);
        }
        noOffersText.setVisibility(offers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the bottom edge clear of a banner of that height and leaves the other paddings
     * unchanged; a height of 0 removes the gap.
     */
    public void onBannerHeightChange(int bannerHeight) {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bannerHeight);
    }
}
