/*
 * Holds process-wide build settings in static fields and turns a build type name into one of three
 * int codes. setO7BuildType parses the name and may fix the code only once, getO7BuildTypeName
 * maps the code back to a label, and the public mutable fields keep their defaults until other
 * code assigns them.
 */
package com.ixtenix.funnetworks;

import com.google.common.base.Preconditions;

public abstract class AppConfig {
	private static final String BUILD_TYPE_NAME_RELEASE = "release";
    private static final String BUILD_TYPE_NAME_PROD = "prod";
    private static final String BUILD_TYPE_NAME_DEVEL = "devel";
    private static final String BUILD_TYPE_NAME_UNKNOWN = "unknown";
    private static final String SABRETOOTH_VERSION_NAME = "12.16.1";

	public static boolean DEBUG;

	private static final int UNKNOWN = -1;
	public static final int DEVEL = 0;
	public static final int PROD = 1;
	public static final int RELEASE = 2;

    /*
		Type of app store where this application is getting distributed.
	*/
	public static String STORE_GROUP = "googleplay";
	public static String BUILD_VENDOR = "unknown";
	public static boolean isFreeVersion = true;

	/**
	 * Remote config identifier of the application.
	 */
	public static String REMOTE_CONFIG_ID = "";

	public static String getStoreGroup() {
		return STORE_GROUP;
	}

	public static String getRemoteConfigId() {
		return REMOTE_CONFIG_ID;
	}

	/**
	 * Starts as UNKNOWN (-1); only setO7BuildType changes it.
	 */
	private static int O7_BUILD_TYPE = UNKNOWN;
	public static int getO7BuildType() {
		return O7_BUILD_TYPE;
	}

	public static String getO7BuildTypeName() {
		// Any code outside the three known ones, including -1, falls through to "unknown".
		switch (O7_BUILD_TYPE) {
			case DEVEL:
				return BUILD_TYPE_NAME_DEVEL;
			case PROD:
				return BUILD_TYPE_NAME_PROD;
			case RELEASE:
				return BUILD_TYPE_NAME_RELEASE;
			case UNKNOWN:
			default:
				return BUILD_TYPE_NAME_UNKNOWN;
		}
	}

	public static void setO7BuildType(String buildTypeName) {
		int result;
		// The name "debug" maps to DEVEL, whose label is "devel", so passing "devel" here throws;
		// a null name throws NullPointerException from equals.
		if (buildTypeName.equals("debug")) {
			result = DEVEL;
		} else if (buildTypeName.equals(BUILD_TYPE_NAME_PROD)) {
			result = PROD;
		} else if (buildTypeName.equals(BUILD_TYPE_NAME_RELEASE)) {
			result = RELEASE;
		} else {
			throw new RuntimeException("Unrecognized build type: " + buildTypeName);
		}

		// The type can be set only once: repeating the same type passes, and a different one
		// throws. For example, "debug" followed by "prod" fails with "O7_BUILD_TYPE was already
		// set to devel".
		Preconditions.checkArgument(O7_BUILD_TYPE == UNKNOWN || O7_BUILD_TYPE == result,
				"O7_BUILD_TYPE was already set to " + getO7BuildTypeName());
		O7_BUILD_TYPE = result;
	}

    public static String getSabretoothVersion() {
        return SABRETOOTH_VERSION_NAME.replace("-SNAPSHOT", "");
    }
}
