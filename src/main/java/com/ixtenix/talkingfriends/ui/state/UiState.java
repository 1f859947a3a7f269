package com.ixtenix.talkingfriends.ui.state;

/**
 * A state of a view, driven by UiStateManager.
 */
public interface UiState {

    /**
     * Called on entering this state with the state left; OffersState only logs it.
     */
    void onEnter(UiState previousState);

    void onExit(UiState nextState);

    void onAction(UiAction action, Object param, UiState previousState);
}
