/*
 * Start and finish notices for a video gallery a caller opened.
 */
package com.ixtenix.funnetworks.ui.videogallery;

public interface VideoGalleryCallback {

	void onVideoGalleryStart();

	void onVideoGalleryFinish();
}
