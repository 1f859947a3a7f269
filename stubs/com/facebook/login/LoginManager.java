package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's login. The sign-in service cannot be reached from here: a login
 * succeeds only with a valid token a test has handed in, and otherwise reports an error.
 */
public class LoginManager {

	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	/**
	 * Answers at once here; the SDK opens a login screen and answers later.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		if (callback == null) {
			return;
		}
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token != null && !token.isExpired()) {
			callback.onSuccess(new LoginResult(token));
		} else {
			callback.onError(new FacebookException("Facebook sign-in is not available"));
		}
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
