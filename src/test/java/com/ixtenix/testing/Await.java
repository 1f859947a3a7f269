package com.ixtenix.testing;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Background work (downloads, the grid check) ends on threads of its own: run the main loop until it has.
 */
public class Await {

	/** Runs the main loop for up to ten seconds until the condition holds, and fails if it never does. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of a 20 ms sleep, about ten seconds. Each round first runs the tasks
		// posted to the main loop.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// Checks once more, so a condition met during the last sleep still passes.
		assertTrue(condition.getAsBoolean());
	}
}
