/*
 * Checks that a release arriving exactly at the listener's minimum hold time counts as a mature
 * press and not a premature release. A button fills a plain activity, and the listener's two
 * callbacks set flags. The test sends a press, moves the clock on by 500 ms and sends the release.
 */
package com.ixtenix.funnetworks.ui.event;

import static com.ixtenix.testing.Await.await;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The listener's package is instrumented, so its clock is the test's: a release can come at the
 * minimum time while the wait thread still sleeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixtenix.funnetworks.ui.event")
public class DelayedButtonOnActionTouchListenerTest {

	/**
	 * Set by onMaturePress, which may arrive after onTouch has returned, so it is awaited rather
	 * than read at once.
	 */
	private boolean matured;
	private boolean premature;

	@Test
	public void releaseAtTheMinimumTimeBeforeTheWaitThreadWakesIsAMaturePress() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView button = new ImageView(activity);
		activity.setContentView(button, new ViewGroup.LayoutParams(100, 100));
		ShadowLooper.idleMainLooper();
		// 500 is the minimum hold time in milliseconds, matched exactly by the clock advance
		// below.
		DelayedButtonOnActionTouchListener listener = new DelayedButtonOnActionTouchListener(500) {
			@Override
			public void onMaturePress(View view) {
				matured = true;
			}

			@Override
			public void onPrematureRelease(View view) {
				premature = true;
			}
		};

		listener.onTouch(button, touch(MotionEvent.ACTION_DOWN));
		// Moves the clock on by exactly 500 ms with no real time passing, so the release lands on
		// the boundary.
		ShadowSystemClock.advanceBy(Duration.ofMillis(500));
		listener.onTouch(button, touch(MotionEvent.ACTION_UP));

		// A release at exactly the minimum time must not count as premature.
		assertFalse(premature);
		await(() -> matured);
	}

	/**
	 * Builds an event at the current uptime, with down time and event time equal, at 50,50, inside
	 * the 100 × 100 button, with no meta state.
	 */
	private static MotionEvent touch(int action) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 50, 50, 0);
	}
}
