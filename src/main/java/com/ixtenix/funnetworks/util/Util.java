/*
 * Static helpers: thread checks, dialogs, Jackson JSON mapping, hashing, preferences,
 * connectivity, installation ids, zipping, downloads and file storage under the app's files dir.
 * Keyed data lives in files/data/<key>; storeData writes it, and retrieveData reads it for
 * JSONToObj and getReportingID. The user id lives in files/.uid and is cached in the static uid
 * field by loadLocalUID. readFile and writeFile are the shared UTF-8 file primitives; they log
 * failures and return null or false instead of throwing.
 */
package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.ixtenix.funnetworks.FunNetworks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;

public class Util {

	private static final String TAG = "Util";

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String UID_FILE = ".uid";
	private static final String DATA_DIR = "data";
	private static final String DOWNLOAD_PREFIX = "F_";

	/**
	 * One mapper is shared by all JSON helpers; unknown JSON properties are ignored rather than
	 * failing deserialization.
	 */
	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Set only by loadLocalUID and null until then; volatile so that an id stored on one thread is
	 * seen by getUID on another.
	 */
	private static volatile String uid;

	/**
	 * Two-argument test used by filter; the same value is passed to every call.
	 */
	public interface IPredicate<T, V> {
		boolean apply(T item, V value);
	}

	public static boolean isUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static void ensureUiThread() {
		if (!isUiThread()) {
			throw new IllegalStateException("Must be called on the UI thread");
		}
	}

	/**
	 * Creates a new Handler on each call; the runnable is queued even when the caller is already
	 * on the main thread, so it runs later rather than inline.
	 */
	public static void postOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * The float result is truncated toward zero: 10 dp at density 1.5 gives 15, and at density
	 * 1.33 gives 13 (from 13.3).
	 */
	public static int convertDpToPx(DisplayMetrics displayMetrics, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}

	public static void showDialog(Activity activity, int titleId, int messageId) {
		showDialog(activity, titleId, messageId, false);
	}

	/**
	 * A titleId of 0 or below shows no title; with finishActivity the activity ends when the
	 * dialog goes.
	 */
	public static void showDialog(final Activity activity, int titleId, int messageId, final boolean finishActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(messageId)
				.setPositiveButton(android.R.string.ok, null);
		if (titleId > 0) {
			builder.setTitle(titleId);
		}
		AlertDialog dialog = builder.create();
		// The OK button has no listener, so tapping it just dismisses the dialog; with
		// finishActivity, any dismissal then finishes the activity.
		if (finishActivity) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					activity.finish();
				}
			});
		}
		dialog.show();
	}

	/**
	 * Returns null when nothing is stored under the key; a parse failure in Jackson surfaces as an
	 * IOException.
	 */
	public static <T> T JSONToObj(Context context, String storedKey, Class<T> clazz) throws IOException {
		String json = retrieveData(context, storedKey);
		return json == null ? null : JSONStringToObj(json, clazz);
	}

	public static <T> T JSONStringToObj(String json, Class<T> clazz) throws IOException {
		return mapper.readValue(json, clazz);
	}

	public static <T> T JSONStringToObj(String json, TypeReference<T> type) throws IOException {
		return mapper.readValue(json, type);
	}

	public static String ObjToJSONString(Object object) throws IOException {
		return mapper.writeValueAsString(object);
	}

	/**
	 * Hex digest of the text's UTF-8 bytes, always 40 lowercase characters. SHA-1 is a
	 * MessageDigest algorithm that Java platforms are required to provide.
	 */
	public static String SHA1(String text) {
		try {
			return convToHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(UTF8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String convToHex(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// b & 0xff maps the signed byte to 0..255, so -1 prints as "ff" rather than
			// "ffffffff", and 10 prints as "0a".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * Keeps a zip entry inside the folder it is extracted to: drops "..", "." and empty parts.
	 */
	public static String sanitizeZipEntryName(String name) {
		StringBuilder sanitized = new StringBuilder();
		// Backslashes count as separators too. For example, "..\\a/./b//c" becomes "a/b/c" and
		// "../../x" becomes "x"; a name made only of such parts becomes the empty string.
		for (String part : name.replace('\\', '/').split("/")) {
			if (part.isEmpty() || part.equals(".") || part.equals("..")) {
				continue;
			}
			if (sanitized.length() > 0) {
				sanitized.append('/');
			}
			sanitized.append(part);
		}
		return sanitized.toString();
	}

	public static SharedPreferences getAppSharedPreferences(Context context) {
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	public static SharedPreferences getGridSharedPreferences(Context context) {
		return context.getSharedPreferences("grid", Context.MODE_PRIVATE);
	}

	/**
	 * False once the user opted out of analytics ("analyticsOptOut" in the app preferences).
	 */
	public static boolean canTrackAnalytics(Context context) {
		return !getAppSharedPreferences(context).getBoolean("analyticsOptOut", false);
	}

	public static boolean isOnline(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// False when there is no ConnectivityManager or no active network, as well as when the
		// active network is not connected.
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	/**
	 * True as soon as any of the four listed paths exists; this is only a file-existence check.
	 */
	public static boolean isPhoneRooted() {
		for (String path : new String[] { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk" }) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The reporting id the grid hands out ("reportingId" of the stored grid response).
	 */
	public static String getReportingID(Context context) {
		String grid = retrieveData(context, "jsonResponse");
		if (grid == null) {
			return null;
		}
		try {
			// optString with a null fallback returns null when "reportingId" is absent; malformed
			// stored JSON is logged and also gives null.
			return new JSONObject(grid).optString("reportingId", null);
		} catch (Exception e) {
			Logger.warning(TAG, "Unable to read reportingId", e);
			return null;
		}
	}

	/**
	 * The session count EventTracker keeps.
	 */
	public static long getSessionNumber(Context context) {
		// Stored as an int and widened to long; 0 when no count has been stored.
		return context.getSharedPreferences("prefsEventTrackerKey", Context.MODE_PRIVATE)
				.getInt("prefsSessionIdKey", 0);
	}

	/**
	 * The user id of this installation, once {@link #getUDID} or {@link #loadLocalUID} has read or
	 * made it.
	 */
	public static String getUID() {
		return uid;
	}

	/**
	 * The backend's country code ("cC"), else the device's.
	 */
	public static String getCountryCode(Context context) {
		String countryCode = getAppSharedPreferences(context).getString("cC", null);
		// An empty stored code also falls back to the device locale, whose country may itself be
		// empty.
		return countryCode != null && !countryCode.isEmpty() ? countryCode : Locale.getDefault().getCountry();
	}

	/**
	 * A token made once per installation that tags this app's events.
	 */
	public static synchronized String getAppToken(Context context) {
		SharedPreferences prefs = getAppSharedPreferences(context);
		String token = prefs.getString("appToken", null);
		// Synchronized, so concurrent first calls cannot create two tokens; apply writes
		// asynchronously, but the in-memory preferences already return the new token.
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString("appToken", token).apply();
		}
		return token;
	}

	public static String getUDID(Context context, boolean create) {
		return loadLocalUID(context, create);
	}

	/**
	 * Reads the user id from files/.uid (the file other apps ask for); makes and stores a new one
	 * when there is none and create is set. Null when there is none.
	 */
	public static synchronized String loadLocalUID(Context context, boolean create) {
		File file = new File(context.getFilesDir(), UID_FILE);
		String id = null;
		if (file.exists()) {
			id = readFile(file);
			// Trimmed so that a trailing newline or spaces in the file are not part of the id; a
			// file holding only whitespace counts as having no id.
			id = id == null ? null : id.trim();
		}
		if ((id == null || id.isEmpty()) && create) {
			id = UUID.randomUUID().toString();
			// If the new id cannot be written, it is neither cached nor returned, so a later read
			// cannot come up with a different id than one already handed out.
			if (!writeFile(file, id)) {
				return null;
			}
		}
		// The cache changes only when an id is found or made; with create false and no file, this
		// returns null and leaves uid as it was.
		if (id != null && !id.isEmpty()) {
			uid = id;
			return id;
		}
		return null;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Language and country of the device, e.g. "en_US".
	 */
	public static String getO7LanguageCodeParam() {
		Locale locale = Locale.getDefault();
		// With no country, only the language is returned, for example "en".
		return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
	}

	/**
	 * The current time, never earlier than a time this method returned before: a clock set back
	 * does not make stored times look new.
	 */
	public static synchronized long getVerifiedCurrentTimestamp(Context context) {
		SharedPreferences prefs = getAppSharedPreferences(context);
		// If the clock reads 1000 but 5000 was returned before, 5000 is returned and stored again;
		// every call both reads and advances the stored mark.
		long now = Math.max(System.currentTimeMillis(), prefs.getLong("lastVerifiedTs", 0));
		prefs.edit().putLong("lastVerifiedTs", now).apply();
		return now;
	}

	public static <T, V> Collection<T> filter(Collection<T> items, V value, IPredicate<T, V> predicate) {
		// Returns a new list in the iteration order of items and leaves the input untouched; an
		// empty input gives an empty list.
		List<T> result = new ArrayList<>();
		for (T item : items) {
			if (predicate.apply(item, value)) {
				result.add(item);
			}
		}
		return result;
	}

	public static File getExternalFilesDir(Context context) {
		return context.getExternalFilesDir(null);
	}

	public static void deleteRecursive(File file) {
		// Children are deleted first because a directory can only be deleted when empty. listFiles
		// is null for a plain file, so the file is deleted directly. Delete failures are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}

	/**
	 * Zips the given files (flat, by name) into zipPath. False when there is nothing to zip or it
	 * fails.
	 */
	public static boolean zipFiles(String[] files, String zipPath) {
		if (files == null || files.length == 0) {
			return false;
		}
		byte[] buffer = new byte[8 * 1024];
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
			for (String path : files) {
				File file = new File(path);
				// Entries use only the file name, so two paths ending in the same name give a
				// duplicate entry; putNextEntry then throws ZipException, and the catch below
				// handles it like any IOException.
				zip.putNextEntry(new ZipEntry(file.getName()));
				try (InputStream in = new FileInputStream(file)) {
					int n;
					while ((n = in.read(buffer)) != -1) {
						zip.write(buffer, 0, n);
					}
				}
				zip.closeEntry();
			}
			return true;
		} catch (IOException e) {
			Logger.warning(TAG, "Unable to zip files to %s", zipPath, e);
			// Removes the partly written archive so that a failed run leaves no zip at zipPath.
			new File(zipPath).delete();
			return false;
		}
	}

	/**
	 * Stored data (the grid's responses) lives in files/data/&lt;key&gt;.
	 */
	public static void storeData(Context context, String key, String data) {
		File dir = new File(context.getFilesDir(), DATA_DIR);
		// Creates files/data on first use; a write failure is only logged by writeFile and is not
		// reported to the caller.
		dir.mkdirs();
		writeFile(new File(dir, key), data);
	}

	public static String retrieveData(Context context, String key) {
		File file = new File(new File(context.getFilesDir(), DATA_DIR), key);
		return file.exists() ? readFile(file) : null;
	}

	public static boolean haveData(Context context, String key) {
		return new File(new File(context.getFilesDir(), DATA_DIR), key).exists();
	}

	public static void removeData(Context context, String key) {
		new File(new File(context.getFilesDir(), DATA_DIR), key).delete();
	}

	public static URL createURL(String spec) {
		try {
			return new URL(spec);
		} catch (MalformedURLException e) {
			try {
				// a bare file name, as downloadToFile stores it
				return new URL("file:" + spec);
			} catch (MalformedURLException e1) {
				return null;
			}
		}
	}

	/**
	 * The name a download of url is stored under in the files dir: "F_" and the URL's last path
	 * part.
	 */
	public static String createFileName(URL url) {
		String path = url.getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.startsWith(DOWNLOAD_PREFIX) ? name : DOWNLOAD_PREFIX + name;
	}

	/**
	 * The image downloaded earlier from url, or null if it is not there.
	 */
	public static Drawable loadImage(Context context, URL url) {
		File file = context.getFileStreamPath(createFileName(url));
		return file.exists() ? Drawable.createFromPath(file.getAbsolutePath()) : null;
	}

	/**
	 * Downloads url into the files dir; the file, or null on failure.
	 */
	public static File downloadToFile(Context context, URL url) {
		File file = context.getFileStreamPath(createFileName(url));
		// The body goes to a .part file that is renamed only after the whole body is written, so
		// loadImage does not pick up a partial download under the final name.
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("User-Agent", FunNetworks.getUserAgent());
			// Any status other than 200 returns null before either file is touched.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8 * 1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
			// Null if the rename fails.
			return part.renameTo(file) ? file : null;
		} catch (Exception e) {
			Logger.warning(TAG, "Unable to download %s", url, e);
			part.delete();
			return null;
		} finally {
			// Disconnects on every path: success, non-200 status, and exception.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String readFile(File file) {
		try (InputStream in = new FileInputStream(file)) {
			// The buffer is sized from file.length(); the loop stops at end of stream, so only the
			// bytes actually read are decoded.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return new String(data, 0, read, UTF8);
		} catch (IOException e) {
			Logger.warning(TAG, "Unable to read %s", file, e);
			return null;
		}
	}

	private static boolean writeFile(File file, String text) {
		// Replaces any existing content rather than appending.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(UTF8));
			return true;
		} catch (IOException e) {
			Logger.warning(TAG, "Unable to write %s", file, e);
			return false;
		}
	}
}
