package com.ixtenix.talkingfriends.ui.state;

import com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.util.LinkedList;
import java.util.List;

/**
 * UiStateManager class handles state changes of views
 * UiState
 * onEnter
 * onAction
 * onExit
 */
public class UiStateManager {

	private static final String		TAG = UiStateManager.class.getSimpleName();

	private UiState 				currentState;
	/**
	 * Keeps only the 10 most recent actions, for the text from getLastActions.
	 */
	private List<UiAction> 			lastActions = new FIFOLimitedQueue<UiAction>(10);

	/**
	 * Set while onExit and onEnter run, so an action fired from inside them fails the check below
	 * instead of nesting state changes.
	 */
	private boolean					stateChanging = false;
	
	/**
	 * Tell the state manager that a specific UiAction should be executed..
	 * 
	 * @param action
	 */
	public void fireAction(UiAction action) {
		fireAction(currentState, action, null);
	}
	/**
	 * Tell the state manager that a specific UiAction should be executed..
	 * 
	 * @param action
	 */
	public void fireAction(UiAction action, Object param) {
		fireAction(currentState, action, param);
	}

	/**
	 * Tell the state manager that a specific UiAction should be executed, even
	 * if the state hasn't changed.
	 * 
	 * @param state
	 * @param action
	 */
	public void fireAction(UiState state, UiAction action) {
		fireAction(state, action, null);
	}

	/**
	 * Tell the state manager that a specific UiAction should be executed, even
	 * if the state hasn't changed.
	 * 
	 * @param state
	 * @param action
	 */
	public void fireAction(UiState state, UiAction action, Object param) {
		// All state callbacks run on the UI thread, and the plain fields here have no lock.
		Util.ensureUiThread();

		// Recorded before the state check, so an action that fails the check still shows up in the
		// history.
		lastActions.add(action);

		UiState prevState = currentState;

		if (currentState != null) {
			Preconditions.checkState(!stateChanging, "Firing action %s while state [%s] is changing", action, currentState.getClass().getSimpleName());
		} else {
			Preconditions.checkState(!stateChanging, "Firing action %s while state is changing", action);
		}

		stateChanging = true;
		// Compared by reference; firing with the current state skips onExit and onEnter and
		// delivers only onAction.
		if (state != currentState) {
			if (Logger.isDebugEnabled()) {
				if (action != null) {
					Logger.debug(TAG, "Changing state from %s to %s, action = %s%s", currentState, state, action.getClass().getSimpleName(), action);
				} else {
					Logger.debug(TAG, "Changing state from %s to %s, action = %s", currentState, state, action);
				}
			}
			// The old state exits before the new one enters, and each side is given the other
			// state.
			if (currentState != null) {
				currentState.onExit(state);
			}
			currentState = state;
			if (currentState != null) {
				currentState.onEnter(prevState);
			}
		}
		stateChanging = false;

		// A null target clears the current state, and the action is dropped after the old state
		// has exited.
		if (currentState == null) {
			Logger.debug(TAG, "Current state is NULL; consuming action %s", action);
			return;
		}
		if (Logger.isDebugEnabled()) {
			if (action != null) {
				Logger.debug(TAG, "Firing action %s%s in state: %s", action.getClass().getSimpleName(), action, currentState.getClass().getSimpleName());
			} else {
				Logger.debug(TAG, "Firing action %s in state: %s", action, currentState.getClass().getSimpleName());				
			}
		}
		// prevState equals the current state when no transition took place.
		currentState.onAction(action, param, prevState);
	}

	public UiState getCurrentState() {
		return currentState;
	}

	public String getLastActions() {
		StringBuilder actionsString = new StringBuilder();
		actionsString.append("[");
		for (UiAction action: lastActions) {
			// Leaves a trailing comma before the closing bracket, as in "[A, B, ]".
			actionsString.append(action + ", ");
		}
		actionsString.append("]");
		return actionsString.toString();
	}
	
	private class FIFOLimitedQueue<E> extends LinkedList<E> {
		private int limit;

		public FIFOLimitedQueue(int limit) {
			this.limit = limit;
		}

		@Override
		public boolean add(E o) {
			// Drops the oldest entries until one more fits, so a limit of 10 keeps the newest 10.
			while (size() + 1 > limit) {
				removeFirst();
			}
			return super.add(o);
		}
	}
}
