/*
 * Guards show and hide with the shown flag, so each subclass hook runs only on a real state change
 * and a second show or hide in a row does nothing. Back is consumed only while shown and only when
 * the subclass hook returns true.
 */
package com.ixtenix.funnetworks.ui;

import android.app.Dialog;

/**
 * Keeps the dialog and whether the view is shown; subclasses do the work in the *Internal methods.
 */
public abstract class AbstractSoftViewHelper implements SoftViewHelper {

    private Dialog dialog;

    private boolean shown;

    @Override
    public boolean canShow() {
        return canShowInternal();
    }

    @Override
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public Dialog getDialog() {
        return dialog;
    }

    @Override
    public void show() {
        if (shown) {
            return;
        }
        // Set before showInternal, so a reentrant show from inside that hook returns early.
        shown = true;
        showInternal();
    }

    @Override
    public void hide() {
        if (!shown) {
            return;
        }
        shown = false;
        hideInternal();
    }

    @Override
    public boolean onBackPressed() {
        return shown && onBackPressedInternal();
    }

    protected abstract boolean canShowInternal();

    protected abstract void showInternal();

    protected abstract void hideInternal();

    protected abstract void cancelInternal();

    protected abstract boolean onBackPressedInternal();
}
