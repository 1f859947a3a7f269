/*
 * Robolectric tests launch an EngineHelper activity and exercise its Facebook wrapper and the like
 * popup. They read what the engine passes to the game from GameEngine's recorded messages through
 * sent, which VkontakteTest also uses. A session is simulated by setting the SDK's current
 * AccessToken and the user fields kept in the "FB_SHARED_PREFS_01" preferences. In this
 * environment, sign-in and the Graph request both report that the service is unavailable, as the
 * asserted messages show. tearDown logs out through LoginManager so that no token carries over
 * into the next test.
 */
package com.ixtenix.engine.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.gameengine.GameEngine;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.engine.R;
import com.ixtenix.testing.Reset;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	@Before
	public void setUp() {
		Reset.eventBus();
		GameEngine.clearMessages();
	}

	@After
	public void tearDown() {
		LoginManager.getInstance().logOut();
	}

	@Test
	public void initAndLogInWithoutServiceFailsWhileAStoredSessionLogsInUntilLogOut() throws Exception {
		Facebook facebook = start().getFacebook();
		facebook.init();
		facebook.logIn();
		ShadowLooper.idleMainLooper();
		// init reports OnInitCompleted, and logIn without a session then fails with the
		// FacebookException text. That failure arrives only after the main looper is idled.
		assertEquals("[OnInitCompleted , LoginFailed FB init log-in: ERROR: "
				+ "com.facebook.FacebookException: Facebook sign-in is not available]", sent("Facebook").toString());
		assertFalse(facebook.isLoggedIn());

		// an earlier session signed in and stored its user; the test hands in its token
		AccessToken.setCurrentAccessToken(new AccessToken("token", "42", new Date(System.currentTimeMillis() + 3600000)));
		prefs().edit().putString("user_id", "42").putString("user_first_name", "Ann")
				.putString("user_last_name", "Lee").apply();
		GameEngine.clearMessages();
		// A new activity picks up the token and the stored user. Its logIn has already recorded
		// LoginCompleted without the looper being idled.
		facebook = start().getFacebook();
		facebook.logIn();
		assertEquals("[LoginCompleted ]", sent("Facebook").toString());
		assertTrue(facebook.isLoggedIn());
		// getUser returns a JSON string built from the stored id and names.
		JSONObject user = new JSONObject(facebook.getUser());
		assertEquals("42", user.getString("id"));
		assertEquals("Ann", user.getString("first_name"));
		assertEquals("Lee", user.getString("last_name"));

		facebook.logOut();
		assertFalse(facebook.isLoggedIn());
		assertNull(AccessToken.getCurrentAccessToken());
		// logOut clears the SDK token and every entry in the wrapper's preferences file.
		assertTrue(prefs().getAll().isEmpty());
		// A freshly started activity finds no session left to restore.
		assertFalse(start().getFacebook().isLoggedIn());
	}

	@Test
	public void signInWhoseProfileRequestFailsStaysLoggedOutAndFriendsFail() {
		// The token is valid but no user is stored, so logging in needs the profile request. That
		// request fails, so the wrapper stays logged out and the friends request fails as well.
		AccessToken.setCurrentAccessToken(new AccessToken("token", "42", new Date(System.currentTimeMillis() + 3600000)));
		Facebook facebook = start().getFacebook();
		facebook.init();
		facebook.logIn();
		facebook.getAppUsingFriends();
		ShadowLooper.idleMainLooper();
		assertFalse(facebook.isLoggedIn());
		assertEquals("[OnInitCompleted , LoginFailed FB request log-in ERROR: Graph service not available for me, "
				+ "FriendsUsingAppListFailed ]", sent("Facebook").toString());
	}

	@Test
	public void storedUserWithAnExpiredTokenIsNotRestored() {
		// The token expired one second ago, and a stored user id alone does not restore the
		// session.
		AccessToken.setCurrentAccessToken(new AccessToken("token", "42", new Date(System.currentTimeMillis() - 1000)));
		prefs().edit().putString("user_id", "42").apply();
		assertFalse(start().getFacebook().isLoggedIn());
	}

	@Test
	public void likePopUpReportsTheLikeTapAndItsClosing() {
		EngineHelper main = start();
		FacebookLikePopupDialog dialog = new FacebookLikePopupDialog(main);
		dialog.show();
		assertEquals(main.getString(R.string.facebook_like_popup_text),
				((TextView) dialog.findViewById(R.id.facebookLikePopupText)).getText().toString());

		View wrapper = dialog.findViewById(R.id.facebookLikeButtonWrapper2);
		long now = SystemClock.uptimeMillis();
		// A down event followed by an up event at (1,1) makes a tap on the wrapper view, which is
		// reported as LikeButtonPressed with the argument true.
		wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals("[LikeButtonPressed true]", sent("Facebook").toString());

		dialog.findViewById(R.id.buttonClose).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		// Closing the popup adds no Facebook message; the close is reported to "NativeInterface"
		// as _NativeDialogCancelled.
		assertEquals("[LikeButtonPressed true]", sent("Facebook").toString());
		assertTrue(sent("NativeInterface").contains("_NativeDialogCancelled "));
	}

	private static EngineHelper start() {
		// setup() runs create, start and resume, so the activity is fully launched.
		return Robolectric.buildActivity(EngineHelper.class).setup().get();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("FB_SHARED_PREFS_01", Context.MODE_PRIVATE);
	}

	/** What the engine's object got, as "method arg" lines. */
	static List<String> sent(String object) {
		// Messages are kept in recorded order as "method arg". A message with an empty argument
		// therefore ends in a space, as in "LoginCompleted ".
		List<String> sent = new ArrayList<>();
		for (GameEngine.Message message : GameEngine.getMessages()) {
			if (message.object.equals(object)) {
				sent.add(message.method + " " + message.arg);
			}
		}
		return sent;
	}
}
