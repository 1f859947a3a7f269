package com.ixtenix.funnetworks.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

/**
 * Handlers on background threads, one thread per class that asks, started on the first request.
 */
public class HandlerFactory {

	private static final Map<Class<?>, Handler> handlers = new HashMap<>();

	/**
	 * Synchronized so two first calls for one class cannot start two threads. Later calls get the
	 * same handler, and the thread is never quit here.
	 */
	public static synchronized Handler createHandler(Class<?> clazz) {
		Handler handler = handlers.get(clazz);
		if (handler == null) {
			HandlerThread thread = new HandlerThread(clazz.getSimpleName());
			thread.start();
			handler = new Handler(thread.getLooper());
			handlers.put(clazz, handler);
		}
		return handler;
	}
}
