package com.ixtenix.talkingfriends.ui.state;

/**
 * An action fired on UiStateManager.
 */
public interface UiAction {
}
