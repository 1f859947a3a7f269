/*
 * Robolectric tests of the Bee7 game wall and advertiser classes. Wall, a
 * GameWallPublisherManagerV3 subclass, is started with one local mini game; it reports itself
 * unavailable, shows a free reward dialog, and shows a dialog for an external offer that back
 * closes. Bee7Advertiser is then driven through its whole call sequence; only the two reward
 * queries send the engine a message. Wall records hideView calls in a shared list, and its other
 * host callbacks do nothing.
 */
package com.ixtenix.engine.bee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.cybeto.gamewall.Bee7ExternalOfferImpl;
import com.cybeto.gamewall.Bee7InnerAppImpl;
import com.cybeto.gamewall.R;
import com.cybeto.gamewall.dialogs.DialogFreeReward;
import com.cybeto.gamewall.dialogs.ExternalOfferDialog;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.gameengine.GameEngine;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.gamewall.publisher.GameWallPublisherManagerV3;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.testing.Reset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Bee7StandInTest {

	@Before
	public void setUp() {
		Reset.eventBus();
		GameEngine.clearMessages();
	}

	@Test
	public void bee7WallIsUnavailableAndShowsTheFreeRewardAndAnExternalOffer() {
		EngineHelper main = Robolectric.buildActivity(EngineHelper.class).setup().get();
		List<Object> availability = new ArrayList<>();
		// Collects the data of every event fired on the bus with id 12001.
		EventBus.getInstance().addListener(12001, (id, data) -> availability.add(data));
		List<String> calls = new ArrayList<>();
		Wall wall = new Wall(main, calls);
		wall.setLocalMinigames(Collections.singletonList(new Bee7InnerAppImpl("race", null, "Race", null, false, 0, null)));
		// The reward callback would add "reward" to calls; calls ends as [hideView], so it is
		// never run here.
		wall.startPublisher("key", "scheme", EventBus.getInstance(), reward -> calls.add("reward"));
		// Runs posted work so the availability event fires; exactly one event, with false, is
		// expected.
		ShadowLooper.idleMainLooper();
		assertEquals("[false]", availability.toString());
		assertFalse(wall.canShow());

		// showFreeReward returns a reward carrying the app's amount of 25 and shows
		// DialogFreeReward with that amount as its text.
		Reward reward = wall.getGameWall().showFreeReward(new Bee7InnerAppImpl("reward", null, "Reward", null, true, 25, "gC"));
		assertEquals(25, reward.getVirtualCurrencyAmount());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DialogFreeReward && dialog.isShowing());
		assertEquals("25", ((TextView) dialog.findViewById(R.id.bee7_dialog_reward_free_text_amount)).getText().toString());

		// the native ad the ads hand on, as Bee7Publisher wraps it
		List<AppOffer> offers = new ArrayList<>();
		offers.add(new Bee7ExternalOfferImpl("{}", null, "Hero Run", false, "Run and jump", "Play", null));
		wall.getGameWall().updateExternalOffers(offers);
		// With an external offer set, show opens an ExternalOfferDialog with the offer's title and
		// button text.
		wall.show();
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ExternalOfferDialog && dialog.isShowing());
		assertEquals("Hero Run", ((TextView) dialog.findViewById(R.id.gamewallGamesListItemTitle)).getText().toString());
		assertEquals("Play", ((TextView) dialog.findViewById(R.id.external_offer_button)).getText().toString());
		// Back is consumed (true); after idling the dialog is dismissed and hideView has been
		// called once.
		assertTrue(wall.onBackPressed());
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals("[hideView]", calls.toString());
	}

	@Test
	public void advertiserStartsAndAnswersRewardQueriesAsDisabled() {
		EngineHelper main = Robolectric.buildActivity(EngineHelper.class).setup().get();
		Bee7Advertiser advertiser = main.getBee7Advertiser();
		advertiser.start();
		advertiser.startOrResumeRewardedSession();
		advertiser.startGettingAccumulatedReward();
		advertiser.startGettingVirtualReward(1);
		advertiser.claimReward();
		advertiser.endRewardedSession(1);
		// GameEngine's message list prints each message as "object method arg"; start, the session
		// calls and claimReward add nothing, so only these two remain.
		assertEquals("[Bee7Advertiser _OnAccumulatedRewardGet , Bee7Advertiser _OnVirtualRewardGet ]",
				GameEngine.getMessages().toString());
	}

	/** The host's side of the Bee7 wall, as Bee7Publisher builds it. */
	private static class Wall extends GameWallPublisherManagerV3 {
		/**
		 * List shared with the test; each hideView call appends to it.
		 */
		private final List<String> calls;

		Wall(EngineHelper main, List<String> calls) {
			// The wall's views go into the activity's softViewPlaceholder.
			super(main, main.findViewById(com.ixtenix.engine.R.id.softViewPlaceholder));
			this.calls = calls;
		}

		@Override
		public void hideView() {
			calls.add("hideView");
		}

		/**
		 * These host callbacks do nothing here, and the native ad methods report that no native ad
		 * is valid or shown.
		 */
		@Override
		public void onGameWallShowRequest() {
		}

		@Override
		public void onBannerNotificationShowRequest() {
		}

		@Override
		public void onBannerNotificationClick() {
		}

		@Override
		public void onBannerNotificationVisibilityChanged(boolean visible) {
		}

		@Override
		public void startLoadingNativeAd() {
		}

		@Override
		public boolean isNativeAdValid() {
			return false;
		}

		@Override
		public boolean showNativeAdInViews(Map<String, View> views, Map<String, Object> assets) {
			return false;
		}

		@Override
		public void closeNativeAd() {
		}

		@Override
		public void onBannerHeightChange(int bannerHeight) {
		}
	}
}
