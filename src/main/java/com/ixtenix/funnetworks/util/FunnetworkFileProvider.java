package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.support.v4.content.FileProvider;

/**
 * The app's FileProvider: shares its files (logs, the .uid file) with other apps.
 */
public class FunnetworkFileProvider extends FileProvider {

	/**
	 * Must match the authority declared for this provider, for example
	 * "com.example.app.fileprovider".
	 */
	public static String getFileProviderAuth(Context context) {
		return context.getPackageName() + ".fileprovider";
	}
}
