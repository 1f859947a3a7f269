/*
 * Uploads a stored crash report file to the backend as a background job. Callers use enqueueWork
 * to pack the file path, report type, build flavor and timestamp into an Intent. Later,
 * onHandleWork checks connectivity and the extras, builds a signed URL from the device UID and
 * timestamp, reads the file under a shared lock through getStringFromFile, and POSTs its content
 * as JSON. The response code decides the file's fate: an empty or unreadable file is dropped at
 * once, a 204 or any 4xx removes it only on release builds, and other codes or exceptions leave it
 * in place.
 */
package com.ixtenix.funnetworks.exceptions;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sends exception reports (crash reports) stored in a file to the server.
 * <p>
 * The report file is posted as JSON. On release builds the file is deleted after it was sent
 * successfully or after the server rejected it with a 4xx status code.
 */
public class ExceptionSenderService extends JobIntentService {

    private static final String TAG = "ExceptionSenderService";

    /**
     * Job id handed to JobIntentService.enqueueWork; every enqueue for this service uses this same
     * id.
     */
    private static final int JOB_ID = 648966;

    /**
     * Extra key for intent.
     * Type: {@link String}
     */
    public static final String FILE_PATH = "filePath";
    /**
     * Extra key for intent.
     * Type: {@link String}
     */
    public static final String REPORT_TYPE = "reportType";
    /**
     * Extra key for intent.
     * Type: {@link String}
     */
    public static final String FLAVOR = "flavor";
    /**
     * Extra key for intent.
     * Type: {@link Long}
     */
    public static final String TIME_STAMP = "timeStamp";

    /**
     * Path appended to the base URL; the report type and platform segments follow it, each ending
     * with a slash.
     */
    private static final String ERROR_REPORTING_URL_BASE = "/rest/data/report/client/v1/";

    public static void enqueueWork(String filePath,
                                   String reportType,
                                   String flavor,
                                   long timeStamp,
                                   Context context) {
        Logger.debug(TAG, "Starting sender service");
        Intent intent = new Intent();
        intent.putExtra(FILE_PATH, filePath);
        intent.putExtra(REPORT_TYPE, reportType);
        intent.putExtra(FLAVOR, flavor);
        intent.putExtra(TIME_STAMP, timeStamp);
        // The intent names no component; JobIntentService.enqueueWork directs it to this class.
        JobIntentService.enqueueWork(context, ExceptionSenderService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Returning here deletes nothing, so the report file stays on disk while offline.
        if (!Util.isOnline(getApplicationContext())) {
            Logger.info(TAG, "No internet connection. Skipping sending exception report");
            return;
        }

        // All four extras must be present; if any one is missing the job stops and the file is
        // kept.
        final List<String> EXTRAS = Arrays.asList(
                FILE_PATH,
                REPORT_TYPE,
                TIME_STAMP,
                FLAVOR
        );
        for (String extra : EXTRAS) {
            if (!intent.hasExtra(extra)) {
                Logger.warning(TAG, "Missing '%s' extra in intent. Unable to send exception report", extra);
                return;
            }
        }

        // Get extra data
        final String filePath = intent.getStringExtra(FILE_PATH);
        final String reportType = intent.getStringExtra(REPORT_TYPE);
        final String flavor = intent.getStringExtra(FLAVOR);
        // The -1 fallback applies only if the extra is not a long, since its presence was checked
        // above.
        final long timeStamp = intent.getLongExtra(TIME_STAMP, -1);
        // Get UID
        final String uID = Util.loadLocalUID(getApplicationContext(), false);

        // Send request
        try {
            Logger.info(TAG, "Start sending exception report of type '%s'...", reportType);
            // Create signature
            final String signature = Signature.getSignature(SignatureType.EXCEPTION, uID, timeStamp, getApplicationContext());
            final String signatureHash = Util.SHA1(signature);
            // Get platform name
            String platform = "Android";
            // A flavor containing baidu or 360 gets that suffix; google, gplay and obb keep plain
            // Android; any other flavor is appended as is, e.g. amazon gives Android-amazon.
            if (flavor.contains("baidu")) {
                platform += "-baidu";
            } else if (flavor.contains("360")) {
                platform += "-360";
            } else if (!flavor.equals("google") && !flavor.equals("gplay") && !flavor.equals("obb")) {
                platform += "-" + flavor;
            }
            // Construct url
            String url = FunNetworks.getBaseUrl(getApplicationContext()) + ERROR_REPORTING_URL_BASE;
            url = FunNetworks.replaceApps2Maybe(url, FunNetworks.getBaseUrl(getApplicationContext()), getApplicationContext());
            url += (reportType + "/" + platform + "/");
            // Example: reportType crash, flavor google, hash h, timeStamp 1000 and uID u give
            // base/rest/data/report/client/v1/crash/Android/?s=h&ts=1000&uid=u.
            url += ("?s=" + signatureHash + "&ts=" + timeStamp + "&uid=" + uID);
            Logger.debug(TAG, "Sending exception report to url: '%s'", url);
            // Construct payload
            final String MESSAGE = getStringFromFile(filePath);
            // Null means the file could not be read, and an empty string means it had no lines.
            // Both delete the file whatever the build type, unlike the response branches below.
            if (MESSAGE == null || MESSAGE.length() < 1) {
                // Nothing to send, drop the report file
                TopExceptionHandler.deleteExceptionFile(filePath);
                return;
            }
            Logger.debug(TAG, "Sending exception report payload: %s", MESSAGE);
            // Send request
            // -> Create headers
            final Map<String, String> headers = new TreeMap<>();
            headers.put("Content-Type", "application/json");
            // --
            final MyHttpResponse response = RESTClient.getResponse(
                    url,
                    MESSAGE,
                    RESTClient.RequestType.POST,
                    FunNetworks.getUserAgent(),
                    new StringBuilder(),
                    null,
                    headers);
            // The code is read before the connection is closed, and any file deletion happens
            // after closing.
            final int statusCode = response.getResponseCode();
            // Close connection
            response.closeConnection();
            // -> delete file if successfully sent
            if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                Logger.info(TAG, "Successfully sent exception report");
                // On non-release builds a successfully sent file is kept.
                if (AppConfig.getO7BuildType() == AppConfig.RELEASE) {
                    TopExceptionHandler.deleteExceptionFile(filePath);
                }
            } else {
                Logger.warning(TAG, "Problem sending exception report statusCode: '%s'", statusCode);
                // Codes 400 to 499 are treated as a rejected report and the file is deleted on
                // release builds; 5xx and other codes keep it.
                if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST && statusCode < 500) {
                    Logger.error(TAG, "Wrong status code. Possible solution - check signature magic (file 'assets/signature.json')");
                    if (AppConfig.getO7BuildType() == AppConfig.RELEASE) {
                        TopExceptionHandler.deleteExceptionFile(filePath);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, whether from signing, URL building or the request, is logged and
            // swallowed, leaving the file in place.
            Logger.error(TAG, "Unknown exception occurred while sending exception report to BE", e);
        }
    }

    /**
     * Reads the whole content of a file (typically .json/.txt files) into a string.
     *
     * @param filePath Location of file where its contents will be used.
     * @return String of whole file content, or null if the file could not be read
     */
    public static String getStringFromFile(String filePath) {
        File jsonFile = new File(filePath);
        StringBuilder temp = new StringBuilder();
        BufferedReader reader = null;
        RandomAccessFile file = null;
        FileLock lock = null;
        try {
            file = new RandomAccessFile(jsonFile, "r");
            // Shared lock over the whole possible range; a shared lock needs a readable channel,
            // which mode r gives. The text itself is read through a separate FileReader on the
            // same file.
            lock = file.getChannel().lock(0, Long.MAX_VALUE,
                    true); // shared lock, held until the streams are closed
            reader = new BufferedReader(new FileReader(jsonFile));
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                temp.append(currentLine);
                // readLine strips line endings, so each line is rejoined with \n: CRLF input comes
                // back with LF, and a non-empty result always ends with \n.
                temp.append("\n");
            }
            // The string is returned only after the finally block has released the lock and closed
            // both handles.
            return temp.toString();
        } catch (IOException e) {
            Logger.warning(TAG, "Unable to read file: '%s'", filePath, e);
        } finally {
            // Each release and close has its own try, so one failure does not skip the remaining
            // cleanup.
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e) {
                    Logger.warning(TAG, "Unable to release lock", e);
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "Unable to close reader", e);
                }
            }

            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "Unable to close file", e);
                }
            }
        }
        // Reached only after an IOException was caught and logged.
        return null;
    }
}
