/*
 * Runs a list of initialization steps one at a time on the main looper while the splash screen
 * shows, posting each step's runnable after the previous one finishes. Activity pause, resume and
 * destroy events arrive through the event bus and set shared state that every step's runnable
 * checks: while paused, the current step is put back at the head of the list and running stops
 * until startOrResumeInitialization is called again. Destroy cancels pending posts and drops the
 * steps.
 */
package com.ixtenix.engine.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.Iterator;
import java.util.List;

/**
 *  This class handles initialization while under splash screen
 *	and resumes it after the activity has been paused.
 *
 */
public class UnderSplashInitializer implements EventListener {

	private static final String TAG = UnderSplashInitializer.class.getSimpleName();

	/**
	 * Delay in milliseconds before each posted step; 0 posts steps back-to-back.
	 */
	private int UNDER_SPLASH_TEST_DELAYS = 0;

	public UnderSplashInitializer() {
		EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_DESTROY, this);
		EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_PAUSE, this);
		EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_RESUME, this);
	}
	
	private List<InitializationStep> initSteps;
	
	private boolean initRunning = false;

	private Handler handler = new Handler(Looper.getMainLooper());

	public void startOrResumeInitialization(List<InitializationStep> initSteps) {
		if (initRunning) {
			return;
		}
		
		// The list is adopted only on the first call, and later calls resume from it. Steps with
		// index 0 get sequential numbers while preset ones are kept, e.g. indexes 0, 5, 0 become
		// 1, 5, 2.
		if (this.initSteps == null) {
			this.initSteps = initSteps;
			
			int index = 1;
			for (InitializationStep initStep : this.initSteps) {
				if (initStep.index == 0) {
					initStep.index = index++;
				}
			}
		}

		Preconditions.checkArgument(initSteps.size() != 0, "initSteps already done %d", initSteps.size());
		
		Runnable runnable = initSteps.remove(0).runnable;
		// Blocks re-entry until a paused step puts itself back and clears this flag.
		initRunning = true;
		handler.postDelayed(runnable, UNDER_SPLASH_TEST_DELAYS);
	}
	
	private boolean activityPaused;
	
	public abstract class InitializationStep {
		private Activity activity;
		protected int index;
		
		public InitializationStep(Activity activity) {
			this.activity = activity;
		}
		
		protected abstract void doInitializationStep();

		protected Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "init %s%s %s %s", index, activity, activityPaused, this);
				// The activity is nulled on destroy, so a runnable that still runs afterwards does
				// nothing.
				if (activity == null) {
					return;
				}

				if (activityPaused) {
					// Puts this step back at the head so it runs first when initialization
					// resumes.
					initSteps.add(0, InitializationStep.this);
					initRunning = false;
					return;
				}

				long start = System.currentTimeMillis();

				doInitializationStep();

				// Queues the next step only after this one finished, keeping steps strictly
				// sequential on the main thread.
				if (initSteps.size() != 0) {
					handler.postDelayed(initSteps.remove(0).runnable, UNDER_SPLASH_TEST_DELAYS);
				}

				if (Logger.isDebugEnabled()) {
					float end = (float) (System.currentTimeMillis() - start) / 1000;
					Logger.debug(TAG, "Time: %s", end);
				}
			}
		};

	}

	@Override
	public void onEvent(int eventId, Object eventData) {
		switch (eventId) {
			case CommonEvents.MAIN_ACTIVITY_ON_DESTROY:
				// frees memory held by the init steps, and drops the step already posted
				handler.removeCallbacksAndMessages(null);
				if (initSteps != null) {
					Iterator<InitializationStep> iterator = initSteps.iterator();
					while (iterator.hasNext()){
						iterator.next().activity = null;
					}

					initSteps = null;
				}
				break;
			case CommonEvents.MAIN_ACTIVITY_ON_PAUSE:
				activityPaused = true;
				break;
			case CommonEvents.MAIN_ACTIVITY_ON_RESUME:
				activityPaused = false;
				break;
			default:
				// Only the three events registered in the constructor are expected.
				throw new IllegalStateException("Unhandeled action in UnderSplash initializer: " + eventId);
		}
	}
	
}
