/*
 * Declares one method, startTracking, for implementations to begin tracking.
 */
package com.ixtenix.engine.tracker;

public interface TrackerManager {

    void startTracking();
}
