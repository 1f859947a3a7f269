package com.ixtenix.testing;

import com.ixtenix.talkingfriends.event.EventBus;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Statics outlive a Robolectric test: drop the listeners earlier tests left on the EventBus.
 */
public class Reset {

	/**
	 * Empties the listener map in place. A renamed or missing field fails the test with an
	 * AssertionError.
	 */
	public static void eventBus() {
		try {
			Field field = EventBus.class.getDeclaredField("listeners");
			field.setAccessible(true);
			synchronized (EventBus.getInstance()) {
				((Map<?, ?>) field.get(EventBus.getInstance())).clear();
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A fresh analytics worker (thread and database), signature config, job queue and purchase flag for the next test. */
	public static void funNetworks() {
		try {
			Class<?> worker = Class.forName("com.ixtenix.funnetworks.analytics.bigquery.BigQueryWorker");
			// Quits the old worker's looper before dropping the instance, so its thread stops
			// instead of running on into the next test.
			Object instance = field(worker, "instance").get(null);
			if (instance != null) {
				android.os.Handler handler = (android.os.Handler) field(worker, "handler").get(instance);
				if (handler != null) {
					handler.getLooper().quit();
				}
			}
			// The worker is cleared only after its looper is quit; the handler is read through
			// this instance.
			field(worker, "instance").set(null, null);
			field(Class.forName("com.ixtenix.funnetworks.analytics.bigquery.db.BigQueryEventDatabase"), "instance").set(null, null);
			field(Class.forName("com.ixtenix.funnetworks.signature.Signature"), "signatures").set(null, null);
			// JobIntentService keeps the job scheduler of the first context that queued work
			((Map<?, ?>) field(android.support.v4.app.JobIntentService.class, "sClassWorkEnqueuer").get(null)).clear();
			com.ixtenix.funnetworks.FunNetworks.setIapu(false);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a static field (a singleton) back to null. */
	public static void staticField(Class<?> owner, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			// Passing null as the target works only for a static field: an instance field throws
			// NullPointerException, and a final one fails as an AssertionError.
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Makes a private field readable and writable. A missing field throws NoSuchFieldException,
	 * which callers turn into an AssertionError.
	 */
	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
