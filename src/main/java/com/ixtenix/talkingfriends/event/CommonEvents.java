/*
 * Integer event ids passed as the first argument to EventBus.fireEvent, as statisticReport does
 * with the billing verify events. As interface fields they are implicitly public, static and
 * final. Every value shown is negative and distinct, grouped by feature into its own numeric
 * block, so a new id must avoid all existing values to keep listeners from confusing events.
 */
package com.ixtenix.talkingfriends.event;

public interface CommonEvents {

	/**
	 * This value lies far outside every other block.
	 */
	static final int NEW_SESSION_DEVEL = -9999999;

	// MainActivity events
	static final int MAIN_ACTIVITY_ON_RESUME = -1;
	static final int MAIN_ACTIVITY_ON_PAUSE = -2;
	static final int MAIN_ACTIVITY_ON_START = -3;
	static final int MAIN_ACTIVITY_ON_STOP = -4;
	static final int MAIN_ACTIVITY_ON_CREATE = -5;
	static final int MAIN_ACTIVITY_ON_DESTROY = -6;
	static final int MAIN_ACTIVITY_ON_PAUSE_UNDER_SOFT_PAUSE = -7;
	static final int MAIN_ACTIVITY_ON_ACTIVITY_RESULT_BEFORE_RESUME = -8;
	static final int MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME = -9;
	static final int MAIN_ACTIVITY_ON_BACK_PRESSED = -10;
	static final int RETURNED_FROM_PREFERENCES = -11;
	static final int MAIN_ACTIVITY_ON_RESTART = -12;
	static final int MAIN_ACTIVITY_ON_NEW_INTENT = -13;
	static final int MAIN_ACTIVITY_ON_CONFIGURATION_CHANGE = -14;
	/**
	 * This value sits apart from the -1 to -14 run used by the activity events.
	 */
	static final int ON_ATTACHED_TO_WINDOW = -50;

	// Session and news events
	static final int NEW_SESSION = -22;
	static final int NEWS_READY = -23;
	static final int NEWS_PENDING = -24;
	static final int FRESH_GRID_DOWNLOAD = -25;
	static final int MANUAL_NEWS_BUTTON_READY = -26;

	/**
	 * This is a separate value from AGEGATE_STATE_CHANGED at -1200.
	 */
	static final int AGE_GATE_RESULT = -154;

	// Push notification
	static final int NEWSLETTER_SUBSCRIPTION_PENDING = -151;
	static final int PUSH_REGISTRATION = -150;
	static final int NEWSLETTER_SUBSCRIPTION = -152;

	static final int SUBSCRIBED_TO_PUSH = -900;
	static final int UNSUBSCRIBED_TO_PUSH = -901;

	// Notify messages
	static final int NOTIFY_MESSAGE_DESTROYED = -800;
	static final int NOTIFY_MESSAGE_SHOWN = -801;
	static final int PUSH_NOTIFICATION_SHOW = -902;

	// Facebook event
	static final int FACEBOOK_SESSION_STATE_CHANGED = -700;

	// Recorder
	static final int RECORDER_NEW_RECORDED_FRAME = -100;

	// Base Shop events
	static final int VCA_BALANCE_CHANGED = -400;

	// Wardrobe Shop events
	static final int WARDROBE_BUY_GC_STATE_UPDATE_ITEMS = -600;

	static final int BILLING_BECOMES_AVAILABLE = -200;
	static final int BILLING_PURCHASE_RESPONSE = -201;
	static final int BILLING_PURCHASE_STATE_CHANGE = -202;
	/**
	 * statisticReport fires this with true for a 200 response and false for a 400 response.
	 */
	static final int BILLING_VERIFY_IAP_RESULT = -203;
	/**
	 * statisticReport fires this with the purchased item id, only after a 200 response.
	 */
	static final int BILLING_VERIFY_IAP_RESULT_LOG_EVENT = -204;
	static final int BILLING_RECEIPT_DATA = -205;
	static final int BILLING_UNSUBSCRIBE_FROM_IAP = -206;

	static final int BILLING_SUBSCRIPTION_STATUS = -207;
	static final int BILLING_VERIFY_IAP_RESPONSE = -208;
	static final int BILLING_SUBSCRIPTION_BUNDLE = -209;

	static final int ADDONS_ADDED = -300;
	static final int ADDONS_REMOVED = -301;
	static final int ADDONS_CHANGED = -302;

	static final int GAME_SIGN_IN_FAILED = -500;
	static final int GAME_SIGN_IN_SUCCEEDED = -501;

	/** Age gate state change event. */
	static final int AGEGATE_STATE_CHANGED = -1200;

	/** Backend configuration events. */
	static final int BACKEND_CONFIGURATION_RESPONSE_READY = -1100;
	/** Backend configuration failure event. */
	static final int BACKEND_CONFIGURATION_RESPONSE_ERROR = -1101;

	/** User consented event. */
	static final int CONSENT_CHANGED = -1300;

}
