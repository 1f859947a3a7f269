/*
 * Tests run the Vkontakte wrapper of EngineHelper against the VK SDK, with every request routed
 * through a proxy on a loopback port that nothing listens on, so each API call fails. setUp clears
 * the SDK's static app id, current token and token listeners by reflection. tearDown waits for the
 * SDK's background executor to drain before it restores the default ProxySelector. Sign-in is
 * driven by catching the VKServiceActivity intent that the wrapper starts for a result and feeding
 * results back to it. Outcomes are read from the "Vkontakte" messages with waitFor, which polls
 * because failures arrive from background threads.
 */
package com.ixtenix.engine.social;

import static com.ixtenix.engine.social.FacebookTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.gameengine.GameEngine;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.testing.Reset;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.httpClient.VKHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** VK through the real SDK; its API requests go to a closed port on 127.0.0.1 and fail there. */
@RunWith(RobolectricTestRunner.class)
public class VkontakteTest {

	private ProxySelector defaultProxySelector;

	@Before
	public void setUp() throws Exception {
		Reset.eventBus();
		GameEngine.clearMessages();
		// the SDK's statics outlive a test: forget the app id, the token and earlier trackers
		setStatic(VKSdk.class, "sCurrentAppId", 0);
		setStatic(VKAccessToken.class, "sCurrentToken", null);
		((List<?>) getStatic(VKSdk.class, "sVKTokenListeners")).clear();

		final int closedPort;
		// Binding to port 0 picks a free loopback port, and closing the socket at once leaves that
		// port with no listener, so connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		defaultProxySelector = ProxySelector.getDefault();
		// Every URI gets the same HTTP proxy, so requests to any host end at the closed port;
		// connectFailed ignores those failures.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), closedPort)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		// Reads the SDK's private request executor and waits up to 200 × 50 ms = 10 s while tasks
		// are running or queued. This keeps late requests from running after the proxy selector is
		// restored or during the next test.
		ThreadPoolExecutor requests = (ThreadPoolExecutor) getStatic(VKHttpClient.class, "mBackgroundExecutor");
		for (int i = 0; i < 200 && (requests.getActiveCount() > 0 || !requests.getQueue().isEmpty()); i++) {
			Thread.sleep(50);
		}
		ProxySelector.setDefault(defaultProxySelector);
		setStatic(VKAccessToken.class, "sCurrentToken", null);
	}

	@Test
	public void logInOpensVkLoginWhoseTokenIsStoredWhileCancelFails() throws Exception {
		EngineHelper main = start();
		Vkontakte vk = main.getVkontakte();
		vk.init();
		// init reports completion right away, without any idling.
		assertEquals("[OnInitCompleted ]", sent("Vkontakte").toString());

		vk.logIn();
		// logIn does not sign in by itself; it starts VKServiceActivity for a result.
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(VKServiceActivity.class.getName(), login.intent.getComponent().getClassName());
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		// A cancelled result produces LoginFailed with an empty argument.
		assertEquals("[OnInitCompleted , LoginFailed ]", sent("Vkontakte").toString());

		GameEngine.clearMessages();
		vk.logIn();
		login = shadowOf(main).getNextStartedActivityForResult();
		// The sign-in activity is built from the intent the wrapper started, so it handles the
		// result that follows for that request code.
		VKServiceActivity vkLogin = Robolectric.buildActivity(VKServiceActivity.class, login.intent).create().get();
		// the answer of VK's sign-in page, as its dialog hands it over
		vkLogin.onActivityResultPublic(login.requestCode, Activity.RESULT_OK,
				new Intent().putExtra("extra-token-data", "access_token=abc&expires_in=0&user_id=42"));
		// Once it accepts the token data, the sign-in activity finishes with RESULT_OK.
		assertTrue(vkLogin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(vkLogin).getResultCode());
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
		// After main receives RESULT_OK, the token "abc" is saved under "VK_ACCESS_TOKEN".
		assertEquals("abc", VKAccessToken.tokenFromSharedPreferences(main, "VK_ACCESS_TOKEN").accessToken);

		// the user request cannot reach VK
		waitFor("LoginFailed ");
		// The saved token does not log the wrapper in, because the user request that follows
		// fails.
		assertFalse(vk.isLoggedIn());
	}

	@Test
	public void storedSessionLogsInAtOnceAndLogOutRemovesTheToken() throws Exception {
		EngineHelper main = start();
		// an earlier sign-in stored the token and the user
		VKAccessToken.tokenFromUrlString("access_token=abc&expires_in=0&user_id=42").saveTokenToSharedPreferences(main, "VK_ACCESS_TOKEN");
		// The wrapper keeps the user fields in "VK_SHARED_PREFS_01".
		main.getSharedPreferences("VK_SHARED_PREFS_01", 0).edit().putString("user_id", "42")
				.putString("user_first_name", "Ivan").apply();
		// A second activity picks up the saved token and user, so logIn completes at once without
		// going through VKServiceActivity.
		Vkontakte vk = start().getVkontakte();
		vk.init();
		vk.logIn();
		assertEquals("[OnInitCompleted , LoginCompleted ]", sent("Vkontakte").toString());
		assertTrue(vk.isLoggedIn());
		assertEquals("Ivan", new JSONObject(vk.getUser()).getString("first_name"));

		vk.logOut();
		assertFalse(vk.isLoggedIn());
		// logOut also deletes the saved token.
		assertNull(VKAccessToken.tokenFromSharedPreferences(main, "VK_ACCESS_TOKEN"));
	}

	@Test
	public void friendsAndJoinGroupRequestsFailWithoutVk() throws Exception {
		Vkontakte vk = start().getVkontakte();
		// Neither request needs a login, and both reach only the closed port.
		vk.getAppUsingFriends();
		vk.subscribe();
		waitFor("FriendsUsingAppListFailed ");
		waitFor("SubscribeFailed ");
	}

	private static EngineHelper start() {
		return Robolectric.buildActivity(EngineHelper.class).setup().get();
	}

	private static void waitFor(String message) throws InterruptedException {
		// Polls up to 200 times, 50 ms apart (about 10 s), and idles the main looper each time so
		// that posted callbacks run. On timeout it fails and lists the messages seen.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (sent("Vkontakte").contains(message)) {
				return;
			}
			Thread.sleep(50);
		}
		fail(message + " not sent: " + sent("Vkontakte"));
	}

	private static Object getStatic(Class<?> type, String name) throws ReflectiveOperationException {
		// getDeclaredField finds only fields declared on that exact class, and setAccessible lets
		// a private static be read or written.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
