/*
 * Forwards each task report to the wrapped feedback by posting it to the handler, so the callbacks
 * run on the handler's thread rather than on the reporting thread. Each method returns at once.
 * The result or exception is captured in the posted runnable and delivered later, in the order the
 * reports were posted.
 */
package com.ixtenix.talkingfriends.task;

import android.os.Handler;

/**
 * Hands each report on to the wrapped feedback on the handler's thread.
 */
public class HandlerTaskFeedbackWrapper<T> implements TaskFeedback<T> {

	private final TaskFeedback<T> feedback;
	private final Handler handler;

	public HandlerTaskFeedbackWrapper(TaskFeedback<T> feedback, Handler handler) {
		this.feedback = feedback;
		this.handler = handler;
	}

	@Override
	public void onStart() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				feedback.onStart();
			}
		});
	}

	@Override
	public void onFinish(final T result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				feedback.onFinish(result);
			}
		});
	}

	@Override
	public void onCancel() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				feedback.onCancel();
			}
		});
	}

	@Override
	public void onError(final Exception e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				feedback.onError(e);
			}
		});
	}
}
