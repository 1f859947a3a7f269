package com.ixtenix.talkingfriends.task;

/**
 * Reports how a background task goes.
 */
public interface TaskFeedback<T> {

	void onStart();

	/**
	 * result arrives as the task gives it; the wrapper passes null on as well.
	 */
	void onFinish(T result);

	void onCancel();

	void onError(Exception e);
}
