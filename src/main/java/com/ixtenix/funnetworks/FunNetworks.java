package com.ixtenix.funnetworks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;

/**
 * The app's identity toward the backend (user id, version, user agent, platform) and the
 * backend's address. {@link #init} runs when the application starts.
 */
public class FunNetworks {

	private static final String TAG = "FunNetworks";

	private static final String PRODUCTION_HOST = "apps.ixtenix.com";
	private static final String DEVEL_HOST = "apps-devel.ixtenix.com";
	private static final String DEV_BACKEND_MARKER = ".o7devbackend";
	private static final String EVENTS_PATH = "/rest/data/1/events";

	private static Context context;
	private static String baseUrl;
	private static boolean develServerEnabled;
	private static boolean iapu;
	private static String adsBuildFlavor;

	/**
	 * Keeps the application context, so no Activity is held statically. It must run before
	 * getPackageName, getVersion, getUserAgent, getAccountId or the open methods, which use that
	 * context. Calling it again resets any address set through setBaseUrl.
	 */
	public static void init(Context context) {
		FunNetworks.context = context.getApplicationContext();
		baseUrl = context.getString(R.string.backend_base_url);
		develServerEnabled = Util.getAppSharedPreferences(context).getBoolean("develServer", false);
		Util.loadLocalUID(context, true);
	}

	/**
	 * The backend's address (scheme and host), R.string.backend_base_url unless set here: runs and
	 * tests point it at the local backend.
	 */
	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	public static String getBaseUrl(Context context) {
		// The marker file is checked on every call, so creating or deleting it takes effect
		// without a restart.
		return useDevelServer() ? devMarkerReplaceUrl(baseUrl) : baseUrl;
	}

	/**
	 * Points target (a URL, or a bare host) at the backend of baseUrl when that is not the
	 * production backend.
	 */
	public static String replaceApps2Maybe(String target, String baseUrl, Context context) {
		// Only the host is compared, so a production base with a port still counts as production
		// and leaves target unchanged.
		Uri base = Uri.parse(baseUrl);
		if (PRODUCTION_HOST.equals(base.getHost())) {
			return target;
		}
		if (!target.contains("://")) {
			return base.getEncodedAuthority();
		}
		Uri uri = Uri.parse(target);
		return uri.buildUpon().scheme(base.getScheme()).encodedAuthority(base.getEncodedAuthority()).build().toString();
	}

	public static String replaceApps2Maybe(String url, Context context) {
		return replaceApps2Maybe(url, getBaseUrl(context), context);
	}

	public static String getEventsUrl(Context context) {
		return getBaseUrl(context) + EVENTS_PATH;
	}

	public static boolean useDevelServer() {
		return develServerEnabled || getDevBackendMarker().exists();
	}

	public static void setDevelServerEnabled(Context context, boolean enabled) {
		develServerEnabled = enabled;
		Util.getAppSharedPreferences(context).edit().putBoolean("develServer", enabled).apply();
	}

	/**
	 * A file that, while it exists, keeps the devel backend on.
	 */
	public static File getDevBackendMarker() {
		return new File(Environment.getExternalStorageDirectory(), DEV_BACKEND_MARKER);
	}

	public static String devMarkerReplaceUrl(String url) {
		return url.replace("://" + PRODUCTION_HOST, "://" + DEVEL_HOST);
	}

	public static String getContainerDebugInfo(Context context) {
		return "package: " + context.getPackageName() + "\nversion: " + Util.getVersionName(context)
				+ "\nbuild type: " + AppConfig.getO7BuildTypeName() + "\nuid: " + getUDID()
				+ "\nbackend: " + getBaseUrl(context) + "\nads flavor: " + adsBuildFlavor;
	}

	public static String getUDID() {
		return Util.getUID();
	}

	public static boolean isUidAvailable() {
		return Util.getUID() != null;
	}

	public static String getPackageName() {
		return context.getPackageName();
	}

	public static String getVersion() {
		return Util.getVersionName(context);
	}

	public static String getUserAgent() {
		// For example "com.example/1.2 (Android 10; <model>)".
		return getPackageName() + "/" + getVersion() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/**
	 * "android", with the store vendor of other builds: e.g. "android-baidu".
	 */
	public static String getPlatformUrlPath() {
		String vendor = AppConfig.BUILD_VENDOR;
		// Both "unknown" and "google" count as the default store.
		return vendor.equals("unknown") || vendor.equals("google") ? "android" : "android-" + vendor;
	}

	/**
	 * The account id the grid gives ("acId"), null without one.
	 */
	public static String getAccountId() {
		return Util.getGridSharedPreferences(context).getString("acId", null);
	}

	/**
	 * The hosts (comma separated) whose redirects are followed in the app: the grid's "hpl",
	 * else the backend's host.
	 */
	public static String getHplList(Context context) {
		// Without "hpl", this is just the host of the current backend address, e.g.
		// "apps.ixtenix.com".
		return Util.getGridSharedPreferences(context).getString("hpl", Uri.parse(getBaseUrl(context)).getHost());
	}

	public static void openItemThroughLink(String link) {
		startView(Uri.parse(link));
	}

	/**
	 * o7talkingapp://&lt;package&gt; starts that app, or its store page when it is not installed.
	 */
	public static void openTalkingAppLink(String link) {
		String packageName = Uri.parse(link).getHost();
		Intent launch = packageName == null ? null : context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (launch != null) {
			// Starting an activity from the application context needs a new task.
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		} else {
			startView(Uri.parse("market://details?id=" + packageName));
		}
	}

	private static void startView(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Logger.warning(TAG, "Unable to open %s", uri, e);
		}
	}

	public static boolean getIapu() {
		return iapu;
	}

	public static void setIapu(boolean iapu) {
		FunNetworks.iapu = iapu;
	}

	/**
	 * Whether the backend counts this user as paying (the grid's "payingUser").
	 */
	public static boolean isPayingUserOnBackend(Context context) {
		return Util.getGridSharedPreferences(context).getBoolean("payingUser", false);
	}

	/**
	 * The year of birth the age gate stored, 0 if none.
	 */
	public static int getAgeGateYearOfBirth(Context context) {
		return context.getSharedPreferences("com.ixtenix.agegate", Context.MODE_PRIVATE).getInt("ageGateYearOfBirth", 0);
	}

	public static boolean isSubscriptionBundleEnabled() {
		return false;
	}

	public static void setAdsBuildFlavor(String flavor) {
		adsBuildFlavor = flavor;
	}
}
