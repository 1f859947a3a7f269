package com.ixtenix.engine;

import android.Manifest;

/**
 * Permissions the engine asks about, with the Android permission each one stands for.
 */
public enum O7Permission {
	/**
	 * getEnginePermission gives the Android name, for example RECORD_AUDIO for Microphone.
	 */
	Microphone(Manifest.permission.RECORD_AUDIO);

	private final String enginePermission;

	O7Permission(String enginePermission) {
		this.enginePermission = enginePermission;
	}

	public String getEnginePermission() {
		return enginePermission;
	}
}
