/*
 * Performs blocking HTTP calls over HttpURLConnection, with a singleton that holds a thread pool
 * and a main-thread Handler. postData turns a parameter map into an encoded query string.
 * sendRequest encrypts that string through CryptoUtils, sends it gzipped as the POST body, then
 * reads and decrypts a 200 reply, returning an empty string on any failure. downloadFile fetches a
 * URL fully into memory, writes it to a file and checks the file against an MD5, fetching again on
 * a mismatch.
 */
package com.net.proxy.sdk.cache;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.net.proxy.sdk.cache.crypto.CryptoUtils;
import com.net.proxy.sdk.utils.Logger2;
import com.net.proxy.sdk.utils.Md5Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class HttpClient {

    public ExecutorService executor;
    static Handler mainHandler;
    private static final HttpClient instance;
    private static int retryCount;

    private HttpClient(){
        // No core threads, an unbounded maximum and a SynchronousQueue mean each task goes
        // straight to an idle or new thread. Idle threads end after 30 seconds, so a quiet pool
        // shrinks to zero.
        this.executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30, TimeUnit.SECONDS, new SynchronousQueue());
    }

    static {
        // Created once when the class loads; anything posted to it runs on the UI thread.
        HttpClient.mainHandler = new Handler(Looper.getMainLooper());
        instance = new HttpClient();
        HttpClient.retryCount = 0;
    }

    public static HttpClient getInstance() {
        return HttpClient.instance;
    }

    /**
     * Returns the decrypted body of a 200 response, or an empty string on another status, an empty
     * body, a decrypt failure or any exception. It blocks up to 6 s to connect and 30 s per read,
     * so callers should run it off the main thread.
     */
    private static String sendRequest(String url, String data, String method) {
        Logger2.debug("url = " + url + "\tdata = " + data);
        String reply = "";
        try {
            // If encryption throws, the payload is sent unencrypted.
            data = CryptoUtils.encrypt(data);
        } catch (Exception e) {
            Logger2.logException(e);
        }
        HttpURLConnection conn = null;
        InputStreamReader in = null;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        StringBuffer builderReply = new StringBuffer();
        try {
            if ("GET".equals(method) && data != null && !"".equals(data)) {
                url = url + "?" + data;
            }
            URL urlObj = new URL(url);
            conn = (HttpURLConnection)urlObj.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            conn.setRequestProperty("Accept", "*/*");
            // Only POST declares a gzip body and enables output.
            if ("POST".equals(method)) {
                conn.setRequestProperty("Accept-Encoding", "gzip");
                conn.setRequestProperty("Content-Encoding", "gzip");
                conn.setDoOutput(true);
            }
            conn.setDoInput(true);
            conn.connect();
            // The body is written after connect() and before getResponseCode(), the order
            // HttpURLConnection needs to send it.
            if ("POST".equals(method) && data != null && !"".equals(data)) {
                // Closing this writer also closes the gzip stream, which writes the gzip trailer,
                // so the request body is complete before the response is read.
                writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(conn.getOutputStream())));
                writer.write(data);
                writer.flush();
                writer.close();
            }
            int responseCode = conn.getResponseCode();
            Logger2.debug("responseCode = " + responseCode + "\turl = " + url);
            if (responseCode == 200) {
                String ContentEncoding = conn.getContentEncoding();
                // The gzip branch decodes with the platform default charset, the plain branch with
                // UTF-8.
                if (ContentEncoding != null && ContentEncoding.contains("gzip")) {
                    in = new InputStreamReader(new GZIPInputStream(conn.getInputStream()));
                } else {
                    in = new InputStreamReader(conn.getInputStream(), "UTF-8");
                }
                reader = new BufferedReader(in);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with the system separator, and trim() drops the trailing
                    // one, so a one-line body reaches decrypt unchanged.
                    builderReply.append(line).append(System.getProperty("line.separator"));
                }
                reply = builderReply.toString().trim();
                if (!TextUtils.isEmpty(reply)) {
                    try {
                        reply = CryptoUtils.decrypt(reply);
                        Logger2.info(reply);
                    } catch (Exception e) {
                        Logger2.error("decrypt data error: " +e);
                        // A body that fails to decrypt reaches the caller the same as an empty
                        // body.
                        reply = "";
                    }
                }else {
                    Logger2.info("there is nothing in response body");
                }
            } else {
                // The failure details are built but not logged
                String responseInfo = "responseCode = " + responseCode + "\nresponseMessage = " + conn.getResponseMessage();
            }
        } catch (Exception e) {
            Logger2.logException(e);
        } finally {
            // Each resource closes in its own try, so one failing close does not skip the rest. On
            // the normal path the writer is already closed, and closing it again has no effect.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    Logger2.logException(e);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Logger2.logException(e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Logger2.logException(e);
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    Logger2.logException(e);
                }
            }
        }
        return reply;
    }

    /**
     * Sends params as an encrypted, gzipped POST body and returns the decrypted reply or an empty
     * string.
     */
    public static String postData(String url, HashMap<String, String> params) {
        return sendRequest(url, buildQuery(params), "POST");
    }

    /**
     * Joins entries as key=value pairs separated by &, skipping null or empty keys and values.
     * Only values are URL-encoded, and order follows HashMap iteration, so it is not fixed. For
     * example {a: "x y", b: ""} yields a=x+y. A null or empty map gives an empty string.
     */
    private static String buildQuery(HashMap<String, String> params) {
        StringBuffer sbParams = new StringBuffer();
        if (params != null && !params.isEmpty()) {
            try {
                boolean first = true;
                for(String key:params.keySet()) {
                    if (!TextUtils.isEmpty(key)) {
                        String value = params.get(key);
                        if (!TextUtils.isEmpty(value)) {
                            // The separator goes before every kept pair except the first, so
                            // skipped entries never leave a stray &.
                            if (!first) {
                                sbParams.append("&");
                            }
                            value = URLEncoder.encode(value, "UTF-8");
                            sbParams.append(key);
                            sbParams.append("=");
                            sbParams.append(value);
                            first = false;
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.logException(e);
            }
        }
        return sbParams.toString().trim();
    }

    /**
     * Downloads the whole body into memory, overwrites saveLocal, then compares its MD5 to md5
     * ignoring case; on mismatch it retries up to twice per call, otherwise throws
     * RuntimeException.
     */
    public static void downloadFile(final String url,final String md5,final File saveLocal) throws IOException {
        boolean md5Matched;
        // This local counter hides the static field. It allows at most three attempts: the first
        // plus two retries.
        int retryCount = 0;
        do {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setConnectTimeout(5000);
            InputStream is = null;
            // An HTTP error status makes getInputStream throw IOException, which leaves the loop
            // without a retry.
            try {
                is = conn.getInputStream();
                // The whole body is buffered before the file is opened, so a failed read leaves
                // the existing file contents untouched.
                final byte[] bytes = readStream(is);
                // Opening the file truncates it, so each attempt rewrites it from empty.
                FileOutputStream fos = new FileOutputStream(saveLocal);
                try {
                    fos.write(bytes);
                } finally {
                    fos.close();
                }
            } finally {
                if (is != null) {
                    is.close();
                }
                conn.disconnect();
            }
            md5Matched = Md5Utils.fileMd5(saveLocal).equalsIgnoreCase(md5);
        } while (!md5Matched && retryCount++ < 2);
        if (!md5Matched) {
            // The exception is unchecked, so the declared IOException does not cover it.
            throw new RuntimeException("\u6587\u4ef6" + saveLocal.getName() + "md5\u4e0d\u6b63\u786e\uff1a" + url);
        }
    }

    /**
     * Copies to the end of the stream in 1 KB chunks and leaves the stream open for the caller to
     * close; closing a ByteArrayOutputStream has no effect.
     */
    private static byte[] readStream(InputStream is) throws IOException {
        final byte[] buffer = new byte[1024];
        int len = 0;
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }
}
