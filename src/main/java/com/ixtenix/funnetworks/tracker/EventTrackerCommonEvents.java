/*
 * Each pair is read by position, so the order must stay group first, event second. The groups used
 * here are session, purchase and app-features.
 */
package com.ixtenix.funnetworks.tracker;

/**
 * Events every app logs, each as {group id, event id}.
 */
public class EventTrackerCommonEvents {

	public static final String[] eventNewSession = { "session", "new-session" };
	public static final String[] eventNewSessionDevel = { "session", "new-session-devel" };
	public static final String[] eventVerification = { "purchase", "verification" };
	public static final String[] eventReceipt = { "purchase", "receipt" };
	public static final String[] eventSharingEnabled = { "app-features", "sharing-enabled" };
}
