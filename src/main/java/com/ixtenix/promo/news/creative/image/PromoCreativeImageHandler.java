/*
 * Fetches one URL's bytes into a file in the cache directory, or reuses that file when an earlier
 * run left it there. The file is named by a name-based UUID of the URL, so the same URL and
 * directory always give the same file. prepare drives the steps in order: it tells the callbacks
 * it is starting, tries readCache, downloads and writes only when readCache fails, and tells them
 * it has finished in a finally block. The callback list is copy-on-write, so callbacks can be
 * added while another thread walks it, and isDone is volatile, so other threads see the result
 * once prepare sets it.
 */
package com.ixtenix.promo.news.creative.image;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.OnNewsPreparer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads one creative image (or video) into the news cache folder, or takes it from there when
 * an earlier run stored it, telling its callbacks each step.
 */
public class PromoCreativeImageHandler {

    private static final String TAG = "PromoCreativeImageHandler";
    /**
     * Set separately on the connect and on each blocking read, so a slow but steady download can
     * take longer than this in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final String url;
    private final File file;
    private final List<OnNewsPreparer> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean isDone;

    public PromoCreativeImageHandler(String url, String cacheDirPath) {
        this.url = url;
        // nameUUIDFromBytes is deterministic over the URL's bytes in the default charset, so a
        // later handler for the same URL finds the file stored here.
        file = new File(cacheDirPath, UUID.nameUUIDFromBytes(url.getBytes()).toString());
    }

    /**
     * Runs on the caller's thread. Throws when the image can be neither read from the cache nor
     * downloaded and stored.
     */
    public void prepare() throws IOException {
        // These calls run before the try, so an exception from a start callback skips
        // onPrepareFinish.
        for (OnNewsPreparer callback : callbacks) {
            callback.onPrepareStart(this);
        }
        try {
            if (!readCache()) {
                writeCache(download());
            }
            // Reached only after a cache hit or a completed write. An exception from download or
            // writeCache leaves isDone false, so the finish callbacks get true as their failure
            // flag.
            isDone = true;
        } finally {
            for (OnNewsPreparer callback : callbacks) {
                callback.onPrepareFinish(this, !isDone);
            }
        }
    }

    /**
     * A cache hit needs an existing file of at least one byte, and the whole file is read to check
     * that. An empty file and a failed read go to two different callbacks, and in both cases the
     * file is deleted so the download starts from nothing.
     */
    private boolean readCache() {
        if (!file.exists()) {
            return false;
        }
        try {
            // read closes the stream itself, on success and on failure.
            if (read(new FileInputStream(file)).length > 0) {
                return true;
            }
            for (OnNewsPreparer callback : callbacks) {
                callback.onZeroCacheReadError(this);
            }
        } catch (IOException e) {
            for (OnNewsPreparer callback : callbacks) {
                callback.onCacheReadError(this, e);
            }
        }
        file.delete();
        return false;
    }

    private byte[] download() throws IOException {
        Logger.debug(TAG, "Downloading %s", url);
        for (OnNewsPreparer callback : callbacks) {
            callback.onDownloadStart(this);
        }
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Only HTTP connections are checked, and any status but 200 counts as a failure,
            // including other 2xx codes; getResponseCode is what opens the connection here.
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Response code " + ((HttpURLConnection) connection).getResponseCode() + " for " + url);
            }
            // A 200 with an empty body returns an empty array, which is written as an empty file
            // and later reported by readCache as a zero-length cache.
            return read(connection.getInputStream());
        } catch (IOException e) {
            for (OnNewsPreparer callback : callbacks) {
                callback.onDownloadError(this, e);
            }
            throw e;
        }
    }

    /**
     * The result of mkdirs is ignored; if the folder is still missing, FileOutputStream throws and
     * the catch below handles it.
     */
    private void writeCache(byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            // A partly written file is removed because readCache accepts any file longer than zero
            // bytes, so a truncated image would otherwise pass as a cache hit.
            file.delete();
            for (OnNewsPreparer callback : callbacks) {
                callback.onCacheWriteError(this, data.length, e);
            }
            throw e;
        }
    }

    /**
     * Copies the stream to end of file in chunks of up to 8192 bytes. For a 20000-byte body that
     * is at least three reads: 8192, 8192 and 3616 bytes, or more reads if the stream returns
     * less. The stream is closed even when a read throws.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * A callback added while prepare is running is missed by any loop already under way. It can
     * therefore get onPrepareFinish without ever getting onPrepareStart.
     */
    public void addCreativeHandlerCallback(OnNewsPreparer callback) {
        callbacks.add(callback);
    }

    public boolean isDone() {
        return isDone;
    }

    /**
     * The path is fixed at construction, and the file may already exist from an earlier run before
     * prepare is called.
     */
    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return url;
    }
}
