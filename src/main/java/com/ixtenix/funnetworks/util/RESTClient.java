/*
 * Performs HTTP requests over HttpURLConnection and turns the replies into streams, strings or
 * JSON, and also offers lenient JSON field readers and a builder for a signed set of common query
 * parameters. Each getResponse and getString overload fills in defaults and delegates to the
 * fullest one of its group. getString and getJSONObject end up in the full getResponse, which
 * opens and configures the connection and records the status and headers in a MyHttpResponse.
 * getString then drains that body and closes the connection. A caller-supplied StringBuilder
 * collects the response messages and any exception text across calls.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class RESTClient {

	private static final String TAG = "RESTClient";

	private static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_USER_AGENT = "User-Agent";
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	public static final String GZIP = "gzip";
	private static final String HEADER_LOCATION = "Location";

	private static final String UTF8 = "UTF-8";

	/**
	 * Size of the read buffer and the starting size of the byte sink in getString, 4096 bytes.
	 */
	private static final int BUFFER_SIZE = 4 * 1024;

	public static enum RequestType {
		GET, POST, PUT, DELETE
	}

	/**
	 * Read and connect timeouts in milliseconds: 10 seconds normally, 60 seconds when the
	 * development server is in use; 0 means no timeout for HttpURLConnection.
	 */
	private static final int TIMEOUT = 10000;
	private static final int TIMEOUT_DEV = 60000;
	public static final int TIMEOUT_INFINITE = 0;

	public static MyHttpResponse getResponse(String url) throws Exception {
		// A fresh log is passed, so the messages it would collect are discarded.
		return getResponse(url, new StringBuilder());
	}
	
	public static MyHttpResponse getResponse(String url, boolean followRedirects) throws Exception {
		// Always a GET with no body and the default timeout; only redirect following is chosen by
		// the caller.
		return getResponse(url, null, RequestType.GET, FunNetworks.getUserAgent(), new StringBuilder(), null, null, followRedirects);
	}

	public static MyHttpResponse getResponse(String url, StringBuilder headerLog) throws Exception {
		return getResponse(url, null, RequestType.GET,
				FunNetworks.getUserAgent(), headerLog);
	}

	public static MyHttpResponse getResponse(String url, String data,
			RequestType requestType, String userAgent) throws Exception {
		return getResponse(url, data, requestType, userAgent,
				new StringBuilder());
	}

	public static MyHttpResponse getResponse(String originalUrl, String data,
			RequestType requestType, String userAgent,
			StringBuilder headerLog) throws Exception {

		return getResponse(originalUrl, data, requestType, userAgent,
				headerLog, null, null);
	}

	public static MyHttpResponse getResponse(String originalUrl, String data,
			RequestType requestType, String userAgent, StringBuilder headerLog,
			Integer timeout, Map<String, String> headerProperties) throws Exception {
		// Redirects are followed by default.
		return getResponse(originalUrl, data, requestType, userAgent, headerLog, timeout, headerProperties, true);
	}

	/**
	 * Opens the connection and returns a MyHttpResponse holding it; the caller owns the returned
	 * body stream and must close the connection. On any exception the connection is closed, the
	 * exception text is appended to headerLog and the exception is rethrown.
	 */
	public static MyHttpResponse getResponse(String originalUrl, String data,
			RequestType requestType, String userAgent, StringBuilder headerLog,
			Integer timeout, Map<String, String> headerProperties, boolean followRedirects) throws Exception {
		MyHttpResponse result = new MyHttpResponse();
		try {

			// A null timeout picks the default for the current server; an explicit 0 is kept and
			// disables the timeouts.
			if(timeout == null) {
				timeout = FunNetworks.useDevelServer() ? TIMEOUT_DEV
						: TIMEOUT;
			}

			URL url = new URL(originalUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Stored at once, so the catch below disconnects it whatever step fails.
			result.setUrlConnection(conn);
			conn.setInstanceFollowRedirects(followRedirects);
			conn.setReadTimeout(timeout);
			conn.setConnectTimeout(timeout);
			// Every request states gzip support both in the User-Agent suffix and in
			// Accept-Encoding.
			conn.setRequestProperty(HEADER_USER_AGENT, userAgent + " " + GZIP);
			conn.setRequestProperty(HEADER_ACCEPT_ENCODING, GZIP);
			
			// Applied after the defaults, so an entry here for User-Agent or Accept-Encoding
			// replaces them.
			if(headerProperties != null && !headerProperties.isEmpty()) {
				for(Map.Entry<String, String> entry : headerProperties.entrySet()) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}	
			}		

			// GET and DELETE never send a body, even when data is given.
			if (requestType == RequestType.GET) {
				conn.setRequestMethod("GET");
			} else if (requestType == RequestType.DELETE) {
				conn.setRequestMethod("DELETE");
			} else {
				if (requestType == RequestType.POST) {
					conn.setRequestMethod("POST");

				} else if (requestType == RequestType.PUT) {
					conn.setRequestMethod("PUT");
				}

				// request properties must be set before the body opens the connection
				if (originalUrl.contains(".jsp")) {
					conn.setRequestProperty(HEADER_CONTENT_TYPE,
							"application/x-www-form-urlencoded");
				}
				// A null body on POST or PUT sends no output at all; otherwise the data is
				// streamed in chunks of the default size, UTF-8 encoded.
				if (data != null) {
					conn.setDoOutput(true);
					conn.setChunkedStreamingMode(0);
					OutputStream out = conn.getOutputStream();
					OutputStreamWriter writer = new OutputStreamWriter(out,
							UTF8);
					writer.write(data);
					writer.flush();
					writer.close();
					out.close();
				}
			}

			// This call sends the request if it has not been sent yet and blocks for the reply.
			int responseCode = conn.getResponseCode();
			// Messages of consecutive calls are joined with ';', so two calls sharing one log give
			// e.g. "OK;Not Found".
			if (headerLog.length() != 0) {
				headerLog.append(';');
			}
			headerLog.append(conn.getResponseMessage());

			result.setResponseCode(responseCode);
			result.setResponseMessage(conn.getResponseMessage());
			result.setHeaderContentEncoding(conn
					.getHeaderField(HEADER_CONTENT_ENCODING));
			result.setHeaderLocation(conn
					.getHeaderField(HEADER_LOCATION));
			result.setHeaderFieldList(conn.getHeaderFields());
			// The header map's null key holds the status line, such as "HTTP/1.1 200 OK"; its
			// first value is stored.
			result.setStatusLine(conn.getHeaderFields().get(null).get(0));
			result.setContentLength(conn.getContentLength());

			InputStream response;
			// Status 400 and above take the error stream and store it with setError; otherwise the
			// body goes to setResponse, unwrapped by GZIPInputStream when the server marked it as
			// gzip.
			if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				response = conn.getErrorStream();
				result.setError(response);
			} else {
				if (conn.getContentEncoding() != null
						&& conn.getContentEncoding().equalsIgnoreCase(GZIP)) {
					response = new GZIPInputStream(conn.getInputStream());
				} else {
					response = new BufferedInputStream(conn.getInputStream());
				}
				result.setResponse(response);
			}		
			
			return result;

		} catch (Exception e) {
			result.closeConnection();
			headerLog.append(e);
			throw e;
		}
	}

	public static String getString(String originalUrl) throws Exception {
		return getString(originalUrl, null);
	}

	public static String getString(String originalUrl, String data)
			throws Exception {
		// A body makes it a POST, no body a GET.
		return getString(originalUrl, data, data == null ? RequestType.GET
				: RequestType.POST, FunNetworks.getUserAgent());
	}

	public static String getString(String originalUrl, String data,
			RequestType requestType, String userAgent) throws Exception {
		return getString(originalUrl, data, requestType, userAgent,
				new StringBuilder());
	}

	public static String getString(String originalUrl, String data,
			RequestType requestType, String userAgent, StringBuilder headerLog)
			throws Exception {
		return getString(originalUrl, data, requestType, userAgent, headerLog, false);
	}

	public static String getString(String originalUrl, String data,
			RequestType requestType, String userAgent, StringBuilder headerLog,
			boolean zip) throws Exception {
		return getString(originalUrl, data, requestType, userAgent, headerLog,
				zip, null);
	}

	public static String getString(String originalUrl, String data,
			RequestType requestType, String userAgent,
			StringBuilder headerLog, boolean zip,
			Map<String, String> headerProperties) throws Exception {
		return getString(originalUrl, data, requestType, userAgent, headerLog,
				zip, headerProperties, false);
	}

	/**
	 * Reads the whole body into memory and decodes it as UTF-8. The connection is closed in every
	 * case, even when reading fails. The body is read only when getResponse() returns a stream;
	 * otherwise the result is an empty string.
	 */
	public static String getString(String originalUrl, String data,
			RequestType requestType, String userAgent,
			StringBuilder headerLog, boolean zip,
			Map<String, String> headerProperties,
			boolean throwExceptionOnInvalidResponse) throws Exception {
		int responseCode;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);
		byte[] buf = new byte[BUFFER_SIZE];
		MyHttpResponse response = null;
		try {

			// A null timeout gives the default timeout, and redirects are followed.
			response = getResponse(originalUrl, data, requestType, userAgent,
					headerLog, null, headerProperties);
			responseCode = response.getResponseCode();

			if (response.getResponse() != null) {
				InputStream in = response.getResponse();
				// With zip set and a body that was not gzip-decoded, the body is read as a zip
				// archive and the contents of all entries are concatenated in archive order; an
				// archive with entries of "ab" and "cd" yields "abcd".
				if (zip && !(in instanceof GZIPInputStream)) {
					// zip compressed body; gzip bodies are already decompressed
					ZipInputStream zipIS = new ZipInputStream(in);
					try {
						while (zipIS.getNextEntry() != null) {
							int n;
							while ((n = zipIS.read(buf)) != -1) {
								baos.write(buf, 0, n);
							}
						}
					} finally {
						zipIS.close();
					}
				} else {
					try {
						int n;
						while ((n = in.read(buf)) != -1) {
							baos.write(buf, 0, n);
						}
					} finally {
						in.close();
					}
				}
			}
		} finally {
			baos.close();
			if(response != null) {
				response.closeConnection();
			}
		}

		// Checked only after the connection is closed; with the flag set, any code other than 200,
		// even 204 or 302, throws.
		if (throwExceptionOnInvalidResponse && responseCode != HttpURLConnection.HTTP_OK) {
			throw new InvalidResponseCodeException(responseCode);
		}

		return baos.toString(UTF8);
	}

	public static JSONObject getJSONObject(String url, String data,
			RequestType requestType, String userAgent) throws Exception {
		return getJSONObject(url, data, requestType, userAgent,
				new StringBuilder());

	}

	public static JSONObject getJSONObject(String url, String data,
			RequestType requestType, String userAgent, StringBuilder headerLog)
			throws Exception {
		return getJSONObject(url, data, requestType, userAgent, headerLog,
				false);
	}

	public static JSONObject getJSONObject(String url, String data,
			RequestType requestType, String userAgent,
			StringBuilder headerLog, boolean zip) throws Exception {
		return getJSONObject(url, data, requestType, userAgent, headerLog, zip,
				null);
	}

	public static JSONObject getJSONObject(String url, String data,
			RequestType requestType, String userAgent,
			StringBuilder headerLog, boolean zip,
			Map<String, String> headerProperties) throws Exception {
		return getJSONObject(url, data, requestType, userAgent, headerLog, zip,
				headerProperties, false);
	}

	public static JSONObject getJSONObject(String url, String data,
			RequestType requestType, String userAgent,
			StringBuilder headerLog, boolean zip,
			Map<String, String> headerProperties,
			boolean throwExceptionOnInvalidResponse) throws Exception {

		String response = getString(url, data, requestType, userAgent,
				headerLog, zip, headerProperties,
				throwExceptionOnInvalidResponse);
		
		// The whole body must be one JSON object, or the JSONObject constructor throws.
		return new JSONObject(response);
	}

	/**
	 * Copies the array's items as strings. Without deduplication, a failing item stops the copy
	 * and the array is returned with that slot and all later slots null. With deduplication, the
	 * first occurrence of each string is kept in original order, e.g. ["a","b","a"] gives
	 * ["a","b"], and a failure returns the items gathered so far.
	 */
	private static String[] JSONArrayToStringArray(final JSONArray json_array,
			final boolean remove_duplicated_strings) {
		final int size = json_array.length();
		if (!remove_duplicated_strings) {
			String[] array = new String[size];
			try {
				for (int i = 0; i < size; i++) {
					array[i] = json_array.getString(i);
				}
				return array;
			} catch (final Exception e) {
				return array;
			}
		} else {
			final List<String> list = new ArrayList<String>();
			try {
				for (int i = 0; i < size; i++) {
					if (!list.contains(json_array.getString(i))) {
						list.add(json_array.getString(i));
					}
				}
				final String[] array = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					array[i] = list.get(i);
				}
				return array;
			} catch (final Exception e) {
				final String[] array = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					array[i] = list.get(i);
				}
				return array;
			}
		}
	}

	/**
	 * On the first item that cannot be read as an int, the array is returned as is, with that slot
	 * and all later slots left at 0.
	 */
	private static int[] JSONArrayToIntArray(final JSONArray json_array){
		final int size = json_array.length();
		int[] array = new int[size];
		try{
			for(int i=0;i<size;i++){
				array[i]=json_array.getInt(i);
			}
			return array;
		} catch (final Exception e) {
			return array;
		}
	}

	/**
	 * Accepts a field that is either an array or a single value: an array gives its items, a
	 * single value gives a one-item array, and a missing field gives an empty array, so the result
	 * is never null.
	 */
	public static String[] JSONArrayOrStringToStringArray(JSONObject json_object, String field_name, boolean distinct){

		String[] ids;
		JSONArray jsonArray;
		try{
			jsonArray = json_object.getJSONArray(field_name);
			ids = RESTClient.JSONArrayToStringArray(jsonArray, distinct);
		}catch(Exception ex1){
			// Reached also when the field is present but is not an array.
			try{
				ids = new String[1];
				ids[0] = json_object.getString(field_name);
			}catch(Exception ex2){
				ids = new String[0];
			}
		}

		return ids;
	}

	/**
	 * Same fallbacks as the string version: array items, else a single int, else an empty array.
	 */
	public static int[] JSONArrayOrIntToIntArray(JSONObject json_object, String field_name){
		int[] ids;
		JSONArray jsonArray;
		try{
			jsonArray = json_object.getJSONArray(field_name);
			ids = RESTClient.JSONArrayToIntArray(jsonArray);
		}catch(Exception ex1){
			try{
				ids = new int[1];
				ids[0] = json_object.getInt(field_name);
			}catch(Exception ex2){
				ids = new int[0];
			}
		}
		return ids;

	}

	/**
	 * Never returns null: an array field is returned as is, a single object or string is wrapped
	 * in a new one-item array, and anything else yields an empty array.
	 */
	public static JSONArray JSONArrayOrJSONObjectToJSONArray(JSONObject json_object, String field_name){
		JSONArray array = null;

		try{
			array = json_object.getJSONArray(field_name);
		}catch(Exception ex){
			try{
				array = new JSONArray();
				array.put(json_object.getJSONObject(field_name));
			}catch(Exception ex1){
				try{
					array = new JSONArray();
					array.put(json_object.getString(field_name));
				}catch(Exception ex2){
					array = new JSONArray();
				}
			}
		}

		return array;
	}

	/**
	 * Returns the first object whose field equals id, or null. Any item that is not an object or
	 * lacks the field throws and ends the search with null, so for [{"id":"1"},{},{"id":"2"}] a
	 * search for "2" returns null.
	 */
	public static JSONObject findJSONObjectWithId(JSONArray json_array,
			String field_name, String id) {
		int size = json_array.length();
		try {
			for (int i = 0; i < size; i++) {
				String current_id = json_array.getJSONObject(i).getString(
						field_name);
				if (current_id.equals(id)) {
					return json_array.getJSONObject(i);
				}

			}
		} catch (Exception ex) {
			return null;
		}
		return null;
	}




	/**
	 * A null appId falls back to the package name.
	 */
	public static String getCommonQueryParams(Context context, String salt){
		return getCommonQueryParams(context, salt, null);
	}

	
	/**
	 * Builds the common query string. s is the SHA-1 of the UDID, the current time in milliseconds
	 * and the salt concatenated, and the same time is sent as t, so both values match. If any step
	 * throws, the error is logged and the parameters added before it are returned. acId is added
	 * only when an account id exists.
	 */
	public static String getCommonQueryParams(Context context, String salt, String appId) {
		Uri.Builder urlBuilder = new Uri.Builder();
		try {
			long t = System.currentTimeMillis();
			String u = FunNetworks.getUDID();		
			String p = FunNetworks.getPlatformUrlPath();
			String s = Util.SHA1(u + t + salt);
			
			if (TextUtils.isEmpty(appId)) {
				appId = context.getPackageName();
			}
			
			// tZO is the timezone offset in seconds
			urlBuilder.appendQueryParameter("aId", appId).appendQueryParameter("u", u).appendQueryParameter("s", s)
					.appendQueryParameter("t", String.valueOf(t))
					.appendQueryParameter("tZO",
							Integer.toString(TimeZone.getDefault().getOffset(new Date().getTime()) / 1000))
					.appendQueryParameter("lC", Util.getO7LanguageCodeParam())
					.appendQueryParameter("aV", Util.getVersionName(context))
					.appendQueryParameter("lV", AppConfig.getSabretoothVersion()).appendQueryParameter("p", p)
					.appendQueryParameter("dM", Build.MODEL)
					.appendQueryParameter("aGP", String.valueOf(AgeGateInfo.getStoredAgeGatePassed(context)))
					.appendQueryParameter("oV", Build.VERSION.RELEASE);	
			
			if(!TextUtils.isEmpty(FunNetworks.getAccountId())) {
				urlBuilder.appendQueryParameter("acId", FunNetworks.getAccountId());
			}
			
		} catch (Exception e) {
			Logger.error(TAG, "getCommonQueryParams", e);
		}		
		return urlBuilder.build().toString();
	}
}
