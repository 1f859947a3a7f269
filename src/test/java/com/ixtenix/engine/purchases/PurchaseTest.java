/*
 * Exercises EngineHelper's purchase wrapper under Robolectric with a backend started per test and
 * the payment platform's test controls. Each test loads store data through loadStore, then buys,
 * presses back or quits, and reads the outcome from the last engine message for a method, the
 * latest alert dialog, the activity's finishing state, a process kill or the stored orders.
 * Purchase verification runs over the network off the main thread, so the two tests that need its
 * result poll up to 500 times, 10 ms apart, idling the main looper each time.
 */
package com.ixtenix.engine.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;

import com.appsflyer.AppsFlyerLib;
import com.duoku.platform.single.DKPlatform;
import com.gameengine.GameEngine;
import com.ixtenix.backend.BackendStandIn;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.engine.R;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseState;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.testing.Reset;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * Store ids whose loaded prices are expected to be 6 and 28 rmb.
	 */
	private static final String PACK_1 = "com.ixtenix.herodash.tokens.pack_1";
	private static final String GREEN_TOM = "com.ixtenix.herodash.pack.greentom";

	private BackendStandIn backend;
	private EngineHelper main;

	@Before
	public void setUp() throws Exception {
		Reset.eventBus();
		Reset.funNetworks();
		GameEngine.clearMessages();
		// The base URL is set before the activity is built, so the wrapper talks to this per-test
		// backend; tearDown stops it.
		backend = new BackendStandIn().start();
		FunNetworks.setBaseUrl(backend.url());
		main = Robolectric.buildActivity(EngineHelper.class).setup().get();
	}

	@After
	public void tearDown() {
		Reset.funNetworks();
		backend.stop();
	}

	@Test
	public void storeDataLoadSendsEachProductWithItsPrice() {
		// Ids are split at commas and spaces trimmed; an unknown id comes back holding only its
		// id, and the output keeps the input order.
		loadStore(PACK_1 + ", " + GREEN_TOM + ",no.such.product");

		assertEquals("[{\"id\":\"" + PACK_1 + "\",\"formattedPrice\":\"6元\",\"price\":6.0,\"currencyId\":\"rmb\"},"
				+ "{\"id\":\"" + GREEN_TOM + "\",\"formattedPrice\":\"28元\",\"price\":28.0,\"currencyId\":\"rmb\"},"
				+ "{\"id\":\"no.such.product\"}]", lastArg("_OnStoreDataLoad"));
	}

	@Test
	public void unpaidOrderFailsWithTheErrorDialogAndStoresNothing() {
		loadStore(PACK_1);
		// No payNextOrder here, so the order stays unpaid and buying fails.
		main.getPurchaseManagerWrapper().startBuying(PACK_1);
		ShadowLooper.idleMainLooper();

		assertEquals("{\"" + PACK_1 + "\":\"FAILURE\"}", lastArg("_OnBuyFail"));
		assertNull(lastArg("_OnBuyComplete"));
		assertEquals(main.getString(R.string.transaction_cannot_be_completed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A failed buy leaves the total-purchased flag unset.
		assertFalse(main.isVcaAccountTotalPurchasedSet());
	}

	@Test
	public void paidOrderCompletesIsStoredAndAnUnverifiedPurchaseSetsTheFlag() throws Exception {
		loadStore(PACK_1);
		// Makes the next order paid, which turns the buy into a completion.
		DKPlatform.getInstance().payNextOrder();
		main.getPurchaseManagerWrapper().startBuying(PACK_1);
		ShadowLooper.idleMainLooper();

		JSONObject complete = new JSONObject(lastArg("_OnBuyComplete"));
		assertEquals(PACK_1, complete.getString("id"));
		String orderId = complete.getString("transactionId");
		// The transaction id starts with the product id and an underscore, and receiptData is a
		// JSON string carrying the same orderId.
		assertTrue(orderId.startsWith(PACK_1 + "_"));
		assertEquals(orderId, new JSONObject(complete.getString("receiptData")).getString("orderId"));
		assertEquals(6.0, complete.getDouble("price"), 0);
		// The flag and IAP user state are set on completion, before verification answers.
		assertTrue(main.isVcaAccountTotalPurchasedSet());
		assertTrue(FunNetworks.getIapu());

		// the backend answers "not verified" unless told otherwise
		for (int i = 0; i < 500 && !PurchaseManagerWrapper.isVerifyIapFailed(main); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// After at most about 5 seconds the failed-verification flag must be set, and no
		// af_purchase event is logged.
		assertTrue(PurchaseManagerWrapper.isVerifyIapFailed(main));
		assertFalse(AppsFlyerLib.getInstance().getEvents().contains("af_purchase"));

		// the next start reads the stored purchase again
		PurchaseManager next = main.getSettings().getPurchaseManager(main);
		// A new manager built from settings must read back the one stored order, purchased, under
		// the same order id.
		assertEquals(Collections.singleton(PACK_1), next.getBoughtIapIds());
		List<PurchaseStateChangeData> orders = next.readAllOrders();
		assertEquals(1, orders.size());
		assertEquals(orderId, orders.get(0).getOrderId());
		assertEquals(PurchaseState.PURCHASED, orders.get(0).getPurchaseState());
	}

	@Test
	public void verifiedPurchaseIsReportedAndLeavesTheFlagUnset() throws Exception {
		// Tells the backend to answer verification requests as verified.
		backend.verifyPurchases();
		loadStore(PACK_1);
		DKPlatform.getInstance().payNextOrder();
		main.getPurchaseManagerWrapper().startBuying(PACK_1);

		for (int i = 0; i < 500 && lastArg("_OnBuyVerificationReceived") == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// The verification reply reaches the game as an empty JSON object, after exactly one
		// verify request.
		assertEquals("{}", lastArg("_OnBuyVerificationReceived"));
		assertTrue(AppsFlyerLib.getInstance().getEvents().contains("af_purchase"));
		assertFalse(PurchaseManagerWrapper.isVerifyIapFailed(main));
		assertEquals(1, backend.received("/rest/iap/verify").size());
	}

	@Test
	public void backKeyOnTheMainScreenLeadsToTheStoreExit() {
		loadStore(PACK_1);
		// With the store loaded, a back press finishes the activity and kills the process.
		main.onBackPressed();
		ShadowLooper.idleMainLooper();

		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void quitWithCustomAdNeedsTheStoreLoaded() {
		// Before store data loads, quitting returns false and the activity keeps running.
		assertFalse(main.quitWithCustomAd());
		ShadowLooper.idleMainLooper();
		assertFalse(main.isFinishing());

		loadStore(PACK_1);
		assertTrue(main.quitWithCustomAd());
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private void loadStore(String ids) {
		main.getPurchaseManagerWrapper().startLoadingStoreData(ids);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Matches the method on any object; the last call wins, and null means it was never sent.
	 */
	private static String lastArg(String method) {
		String arg = null;
		for (GameEngine.Message message : GameEngine.getMessages()) {
			if (message.method.equals(method)) {
				arg = message.arg;
			}
		}
		return arg;
	}
}
