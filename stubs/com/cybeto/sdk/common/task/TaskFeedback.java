package com.cybeto.sdk.common.task;

/**
 * Stand-in for the Bee7 SDK's task callback type (our callers only pass null).
 */
public interface TaskFeedback<T> {
}
