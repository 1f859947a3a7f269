package com.ixtenix.funnetworks.util;

import android.content.Intent;

/**
 * Lets a caller add its own extras and flags to an intent before it is started.
 */
public interface IntentCallback {

	/**
	 * The intent is changed in place; nothing is returned.
	 */
	void setProperties(Intent intent);
}
