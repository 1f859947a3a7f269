/*
 * Actions that the offers views fire on the UI state manager.
 */
package com.ixtenix.talkingfriends.gui.view.wardrobe.offers;

import com.ixtenix.talkingfriends.ui.state.UiAction;

public enum WardrobeAction implements UiAction {
    FORWARD,
    CLOSE
}
