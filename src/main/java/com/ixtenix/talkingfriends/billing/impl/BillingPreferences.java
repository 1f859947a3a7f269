package com.ixtenix.talkingfriends.billing.impl;

/**
 * Store settings; BillingConfigurator fills each field from the string resource of its name.
 */
public class BillingPreferences {

	/**
	 * Stays null when there is no string resource of this name.
	 */
	public String is_landscape;
}
