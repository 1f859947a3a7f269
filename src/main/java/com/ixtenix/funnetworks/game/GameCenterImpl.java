/*
 * Subclasses DummyGameCenterImpl and adds only a constructor, which does nothing with its activity
 * and event bus arguments.
 */
package com.ixtenix.funnetworks.game;

import android.app.Activity;

import com.ixtenix.talkingfriends.event.EventBus;

public class GameCenterImpl extends DummyGameCenterImpl {

    public GameCenterImpl(Activity activity, EventBus eventBus) {

    }

}
