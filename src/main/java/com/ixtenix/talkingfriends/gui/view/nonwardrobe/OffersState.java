/*
 * Handles actions while the offers list is the current UI state. CLOSE closes the list through its
 * view helper and every other action is ignored. Entering or leaving the state only logs the
 * neighbouring state.
 */
package com.ixtenix.talkingfriends.gui.view.nonwardrobe;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;

/**
 * The state of the offers list: a close action closes the offers view.
 */
public class OffersState implements UiState {

    private static final String TAG = OffersState.class.getSimpleName();

    private final OffersViewHelper offersViewHelper;

    public OffersState(OffersViewHelper offersViewHelper) {
        this.offersViewHelper = offersViewHelper;
    }

    @Override
    public void onEnter(UiState previousState) {
        Logger.debug(TAG, "onEnter from %s", previousState);
    }

    @Override
    public void onExit(UiState nextState) {
        Logger.debug(TAG, "onExit to %s", nextState);
    }

    @Override
    public void onAction(UiAction action, Object param, UiState previousState) {
        // Comparing by identity works because WardrobeAction constants are enum singletons.
        if (action == WardrobeAction.CLOSE) {
            offersViewHelper.close();
        }
    }
}
