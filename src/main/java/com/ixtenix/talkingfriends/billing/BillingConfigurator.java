package com.ixtenix.talkingfriends.billing;

import android.app.Activity;

import java.lang.reflect.Field;

public class BillingConfigurator {

	/**
	 * Creates the preferences object and sets each of its public String fields to the string
	 * resource of the same name; fields without a resource keep their value.
	 */
	public static <T> T setUpBillingPreferences(Activity activity, Class<T> preferencesClass) {
		try {
			// Needs a public no-argument constructor; failures come out as IllegalStateException.
			T preferences = preferencesClass.newInstance();
			for (Field field : preferencesClass.getFields()) {
				// getIdentifier returns 0 when no string resource has this name.
				int id = activity.getResources().getIdentifier(field.getName(), "string", activity.getPackageName());
				// Only String fields are set; for example, field is_landscape takes the string
				// resource is_landscape. getFields includes public fields inherited from
				// superclasses.
				if (id != 0 && field.getType() == String.class) {
					field.set(preferences, activity.getString(id));
				}
			}
			return preferences;
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException("Cannot set up " + preferencesClass.getName(), e);
		}
	}
}
