package com.ixtenix.testing;

import com.ixtenix.talkingfriends.event.EventBus;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Statics outlive a Robolectric test: drop the listeners earlier tests left on the EventBus.
 */
public class Reset {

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

	/** Sets a static field (a singleton) back to null. */
	public static void staticField(Class<?> owner, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
