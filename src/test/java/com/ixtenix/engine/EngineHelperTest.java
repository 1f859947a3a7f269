/*
 * Checks the splash start-up, the init steps that run under it, and the forms of engine messages.
 * Steps are anonymous subclasses built by step, and each one records its id in a shared list. The
 * first test pauses the activity from inside step 1. It expects the initializer to stop until the
 * activity is resumed and initialization is started again, and then to run the rest in order and
 * empty the list. The second test expects a destroy before idling to run no step, and the last
 * checks how each send form is recorded.
 */
package com.ixtenix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gameengine.GameEngine;
import com.ixtenix.engine.splash.UnderSplashInitializer;
import com.ixtenix.testing.Reset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineHelperTest {

	@Before
	public void setUp() {
		Reset.eventBus();
		GameEngine.clearMessages();
	}

	@Test
	public void startShowsSplashAndRunsEachInitStepOnceInOrderWaitingOutAPause() {
		// The activity is only created, not started, so the splash can be checked before any step
		// runs.
		ActivityController<EngineHelper> controller = Robolectric.buildActivity(EngineHelper.class).create();
		EngineHelper main = controller.get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.splashView).getVisibility());

		List<Integer> ran = new ArrayList<>();
		UnderSplashInitializer initializer = new UnderSplashInitializer();
		List<UnderSplashInitializer.InitializationStep> steps = new ArrayList<>();
		steps.add(step(initializer, main, ran, 1, controller));
		steps.add(step(initializer, main, ran, 2, null));
		steps.add(step(initializer, main, ran, 3, null));

		controller.start().resume();
		initializer.startOrResumeInitialization(steps);
		// The steps run when the main looper idles, not inside the start call.
		ShadowLooper.idleMainLooper();
		// step 1 paused the activity: step 2 waits
		assertEquals(1, ran.size());
		assertTrue(main.isPaused());

		// Resuming alone does not continue; initialization is started again with the same list,
		// which still holds the steps that have not run.
		controller.resume();
		initializer.startOrResumeInitialization(steps);
		ShadowLooper.idleMainLooper();
		assertEquals(3, ran.size());
		assertEquals(Integer.valueOf(1), ran.get(0));
		assertEquals(Integer.valueOf(2), ran.get(1));
		assertEquals(Integer.valueOf(3), ran.get(2));
		// Each step that runs is taken out of the list, so an empty list means all three ran.
		assertTrue(steps.isEmpty());
		assertTrue(!main.isPaused());
	}

	@Test
	public void destroyWhileAnInitStepIsPostedRunsNoStep() {
		ActivityController<EngineHelper> controller = Robolectric.buildActivity(EngineHelper.class).create();
		EngineHelper main = controller.get();
		List<Integer> ran = new ArrayList<>();
		UnderSplashInitializer initializer = new UnderSplashInitializer();
		List<UnderSplashInitializer.InitializationStep> steps = new ArrayList<>();
		steps.add(step(initializer, main, ran, 1, null));
		steps.add(step(initializer, main, ran, 2, null));

		initializer.startOrResumeInitialization(steps);
		controller.destroy();
		ShadowLooper.idleMainLooper();
		// The destroy came before the looper idled, so neither posted step ran.
		assertTrue(ran.isEmpty());
	}

	private UnderSplashInitializer.InitializationStep step(UnderSplashInitializer initializer, EngineHelper main,
			List<Integer> ran, int id, ActivityController<EngineHelper> pauseAfter) {
		// initializer.new makes each step an inner instance tied to this initializer.
		return initializer.new InitializationStep(main) {
			@Override
			protected void doInitializationStep() {
				ran.add(id);
				// Only the step given a controller pauses the activity, and it does so after
				// recording its id.
				if (pauseAfter != null) {
					pauseAfter.pause();
				}
			}
		};
	}

	@Test
	public void eachSendFormReachesTheEngine() {
		EngineHelper.sendMessage("GameWallPlugin", "OpenMinigame", "7");
		EngineHelper.sendMessage("_AdShown", "banner");
		EngineHelper.sendMessage("_InlineAdsClicked");
		EngineHelper.sendMessageFB("LoginCompleted", "");
		EngineHelper.sendMessageVK("OnLogin", "x");

		List<GameEngine.Message> messages = GameEngine.getMessages();
		// The short forms get the NativeInterface target and the FB and VK forms get their own
		// targets. A missing argument prints as empty after a trailing space, as in
		// "_InlineAdsClicked ".
		assertEquals("[GameWallPlugin OpenMinigame 7, NativeInterface _AdShown banner, "
				+ "NativeInterface _InlineAdsClicked , Facebook LoginCompleted , Vkontakte OnLogin x]", messages.toString());
	}
}
