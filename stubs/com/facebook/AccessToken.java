package com.facebook;

import java.util.Date;

/** Stand-in for the Facebook SDK's access token: only a test's own call hands one in. */
public final class AccessToken {

	private static AccessToken currentAccessToken;

	private final String token;
	private final String userId;
	private final Date expires;

	public AccessToken(String token, String userId, Date expires) {
		this.token = token;
		this.userId = userId;
		this.expires = expires;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	/**
	 * Only kept in memory here; the Facebook SDK also persists and broadcasts it.
	 */
	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		currentAccessToken = accessToken;
	}

	public boolean isExpired() {
		return new Date().after(expires);
	}

	@Override
	public String toString() {
		return "{AccessToken userId:" + userId + " expires:" + expires + "}";
	}
}
