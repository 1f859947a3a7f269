/*
 * Names a clip provider by the id string it returns.
 */
package com.ixtenix.talkingfriends.clips;

public interface ClipProvider {
    String getProviderID();
}
