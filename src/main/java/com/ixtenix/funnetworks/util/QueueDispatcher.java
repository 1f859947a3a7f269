/*
 * Lazily created singleton owning one HandlerThread. post queues each Runnable on that thread's
 * looper, so tasks run one at a time, in posting order, off the caller's thread. The thread is
 * started in the constructor and is not quit here.
 */
package com.ixtenix.funnetworks.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread that runs posted tasks in order.
 */
public class QueueDispatcher {

	private static QueueDispatcher instance;

	private final Handler handler;

	private QueueDispatcher() {
		HandlerThread thread = new HandlerThread(QueueDispatcher.class.getSimpleName());
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	/**
	 * Synchronized so that two first callers cannot each start a thread.
	 */
	public static synchronized QueueDispatcher getInstance() {
		if (instance == null) {
			instance = new QueueDispatcher();
		}
		return instance;
	}

	public void post(Runnable runnable) {
		handler.post(runnable);
	}
}
