package com.ixtenix.funnetworks.o7interstitial;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;

/**
 * The O7 interstitial soft view, shown in the view with includeId. It shows only once preloaded;
 * a refused show is reported through reportWontShow.
 */
public abstract class O7InterstitialViewHelper extends AbstractSoftViewHelper {

    protected final Activity main;

    private final int includeId;

    public O7InterstitialViewHelper(Activity main, int includeId) {
        this.main = main;
        this.includeId = includeId;
    }

    /**
     * Nothing in this build preloads an O7 interstitial.
     */
    public boolean isPreloaded() {
        return false;
    }

    /**
     * Unlike the base, a refusal is reported through reportWontShow before false is returned, so
     * every caller that asks triggers the report.
     */
    @Override
    public boolean canShow() {
        if (super.canShow()) {
            return true;
        }
        reportWontShow();
        return false;
    }

    public abstract void reportWontShow();

    protected abstract void hideImpl();

    @Override
    protected void showInternal() {
        getContainer().setVisibility(View.VISIBLE);
    }

    /**
     * The children are removed before the container is hidden, so the next show starts from an
     * empty container.
     */
    @Override
    protected void hideInternal() {
        ViewGroup container = getContainer();
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    @Override
    protected void cancelInternal() {
    }

    /**
     * Back is always consumed here, and hideImpl decides how to close. The base only calls this
     * while shown.
     */
    @Override
    protected boolean onBackPressedInternal() {
        hideImpl();
        return true;
    }

    /**
     * Looks in the dialog when one is set, otherwise in the activity. The cast requires includeId
     * to name a ViewGroup.
     */
    private ViewGroup getContainer() {
        return (ViewGroup) (getDialog() == null ? main.findViewById(includeId) : getDialog().findViewById(includeId));
    }
}
