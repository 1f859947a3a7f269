/*
 * Abstract class with no members of its own. Each nested interface here extends the AdInterfaces
 * interface of the same name and adds nothing to it.
 */
package com.ixtenix.talkingfriends.ad;

public abstract class BaseAdManager {

    public interface FindContentIntercept extends AdInterfaces.FindContentIntercept {
    }

    public interface StartActivityIntercept extends AdInterfaces.StartActivityIntercept {
    }

    public interface OnBackPressedListener extends AdInterfaces.OnBackPressedListener {
    }

    public interface OnWindowFocusChangedListener extends AdInterfaces.OnWindowFocusChangedListener {
    }
}
