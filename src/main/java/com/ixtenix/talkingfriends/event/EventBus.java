/*
 * Dispatches events keyed by integer id to the listeners registered for that id, through one
 * shared instance. Adding and removing hold the instance's lock. Firing copies the id's list under
 * that lock and calls the listeners outside it, so a listener can add or remove listeners during a
 * dispatch without changing the current round.
 */
package com.ixtenix.talkingfriends.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands each event to the listeners registered for its id (ids in {@link CommonEvents}).
 */
public class EventBus {

	private static final EventBus instance = new EventBus();

	private final Map<Integer, List<EventListener>> listeners = new HashMap<>();

	public static EventBus getInstance() {
		return instance;
	}

	public synchronized void addListener(int eventId, EventListener listener) {
		List<EventListener> list = listeners.get(eventId);
		if (list == null) {
			list = new ArrayList<>();
			listeners.put(eventId, list);
		}
		// A listener added twice under the same id is kept once, so it hears each event once.
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	public synchronized void removeListener(int eventId, EventListener listener) {
		List<EventListener> list = listeners.get(eventId);
		if (list != null) {
			list.remove(listener);
		}
	}

	public void fireEvent(int eventId) {
		fireEvent(eventId, null);
	}

	public void fireEvent(int eventId, Object eventData) {
		List<EventListener> copy;
		synchronized (this) {
			List<EventListener> list = listeners.get(eventId);
			if (list == null) {
				// No listener was ever registered for this id, so there is nothing to call.
				return;
			}
			copy = new ArrayList<>(list);
		}
		for (EventListener listener : copy) {
			listener.onEvent(eventId, eventData);
		}
	}
}
