/*
 * Abstract helper that shows a grid web page in a WebView inflated into a container view, taken
 * from the dialog when there is one and otherwise from the activity. showInternal builds the page
 * once per show and may lock portrait. It adds a JavaScript bridge named "O7" and a WebViewClient
 * that sends clicked links to openUrl. When possible, setupURL swaps an index.html URL for a local
 * copy unzipped from a download whose index.html SHA-1 matches the stored value. hideInternal
 * undoes the rotation, empties the container and notifies. Subclasses provide hideImpl, called on
 * back press, on the close button and after link clicks. The bridge stores the furthest grid page
 * reached, which later shows use for startAt and GridSetup uses to choose the button image.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class GridSoftViewHelper extends AbstractSoftViewHelper {

    private static final String TAG = "GridSoftViewHelper";

    protected Activity main;

    private boolean rotated = false;

    private String loadUrl = null;

    private boolean passParams = true;

    private String urlToOpen;

    private int closeButton = R.drawable.close_news;

    /**
     * Id of the container view that holds the grid layout while it is shown.
     */
    private int includeID;

    public GridSoftViewHelper(Activity main, Object callback, int includeID) {
        this.main = main;
        this.includeID = includeID;
    }

    public GridSoftViewHelper(Activity main, int includeID) {
        this(main, null, includeID);
    }

    public void init() {

    }

    public void setUrlToOpen(String urlToOpen) {
        this.urlToOpen = urlToOpen;
    }

    public String getUrlToOpen() {
        return urlToOpen;
    }

    public void openUrl() {
        openUrl(getUrlToOpen());
    }

    /**
     * Always returns true once the parsed Uri has been passed to ActionUtils.openByUri.
     */
    public boolean openUrl(String urlToOpen) {
        ActionUtils.openByUri(main, Uri.parse(urlToOpen));
        return true;
    }

    public void setLoadUrl(String loadUrl) {
        setLoadUrl(loadUrl, true);
    }

    /**
     * With passParams false the URL is loaded exactly as given, skipping setupURL and the appended
     * query parameters.
     */
    public void setLoadUrl(String loadUrl, boolean passParams) {
        this.loadUrl = loadUrl;
        this.passParams = passParams;
    }

    public void setCloseButton(int resourceId) {
        this.closeButton = resourceId;
    }

    /**
     * These setters keep nothing and return this, so calls can be chained.
     */
    public GridSoftViewHelper setCols(int cols) {
        return this;
    }

    public GridSoftViewHelper setRows(int rows) {
        return this;
    }

    public GridSoftViewHelper setBgnd(int... bgndColors) {
        return this;
    }

    @Override
    protected boolean onBackPressedInternal() {
        // The back press always counts as handled, after the subclass hides the grid.
        hideImpl();
        return true;
    }

    @Override
    protected void cancelInternal() {
    }

    protected void notifyGridShown() {

    }

    public void showInstruction() {

    }

    public boolean isRotated() {
        return rotated;
    }

    @Override
    protected void showInternal() {
        // Nothing is shown without a load URL, matching canShowInternal.
        if (loadUrl == null) {
            return;
        }
        ViewGroup viewGroup = getDialog() == null ? (ViewGroup) main.findViewById(includeID) : (ViewGroup) getDialog().findViewById(includeID);
        // Existing children mean the grid is already shown, so a repeated call does nothing.
        // hideInternal removes them so the next show can rebuild.
        if (viewGroup.getChildCount() > 0) {
            return;
        }

        // Consuming every touch keeps taps from reaching views under the grid.
        viewGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Portrait is forced only in landscape when scaleFactor is exactly "1.0". The rotated flag
        // makes hideInternal restore landscape and leaves out the landscape parameter.
        if (main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (main.getString(R.string.scaleFactor).equals("1.0")) {
                rotated = true;
                main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        if (getDialog() == null) main.getLayoutInflater().inflate(R.layout.grid_html, viewGroup);
        else getDialog().getLayoutInflater().inflate(R.layout.grid_html, viewGroup);

        WebView webView = (WebView) viewGroup.findViewById(R.id.gridWebView);
        // Clicked links are handed to openUrl instead of loading in the WebView
        webView.setWebViewClient(new O7WebViewClient());

        // On API 11 and later the WebView draws with a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setJavaScriptEnabled(true);

        SharedPreferences settings = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        String startAtOffset = "";
        if (settings.contains("buttons")) {
            int gridPage = settings.getInt("gridPage", 0);
            // Example: gridPage 2 gives "&startAt=3". The offset is added only when a "buttons"
            // list is stored.
            startAtOffset = "&startAt=" + (gridPage + 1);
        }

        webView.addJavascriptInterface(new JSInterface(), "O7");

        // The appended parameters start with "&", so the URL is expected to carry a query string
        // already. requestTs makes each request URL unique.
        String url = passParams ? setupURL(loadUrl) : loadUrl;
        String params = "";
        if (passParams) {
            String landscape = main.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE && !rotated ? "&landscape=true" : "";
            params = landscape + "&requestTs=" + System.currentTimeMillis() + startAtOffset;
        }
        webView.loadUrl(url + params);
        ImageView closeButtonImageView = (ImageView) viewGroup.findViewById(R.id.closeGridHtml);

        closeButtonImageView.setImageResource(closeButton);
        // Releasing the close button hides the grid through the subclass.
        viewGroup.findViewById(R.id.closeGridHtml).setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View v, MotionEvent event) {
                super.onRelease(v, event);
                hideImpl();
            }
        });

        viewGroup.setVisibility(View.VISIBLE);

        notifyGridShown();
    }

    public String setupURL(String url) {

        // A missing or unreadable stored "jsonResponse" is treated as empty, so the SHA-1 is null
        // and the URL is returned unchanged.
        GridResponse gridResponse = null;
        try {
            gridResponse = Util.JSONToObj(main, "jsonResponse", GridResponse.class);
        } catch (IOException e) {
        }
        if (gridResponse == null) {
            gridResponse = new GridResponse();
        }

        Logger.debug("==080==", "gridResponse = %s", gridResponse);
        String sha1 = gridResponse.newsContainerSha1;
        // Only index.html URLs with a known SHA-1 and an existing "<sha1>.zip" in html/download
        // are rewritten.
        if (!url.contains("/index.html")) return url;
        if (sha1 == null) return url;

        File downloadFolder = new File(Util.getExternalFilesDir(main), "html/download");
        downloadFolder.mkdirs();
        File extractFolder = new File(Util.getExternalFilesDir(main), "html/extract");
        extractFolder.mkdirs();
        String filename = sha1 + ".zip";
        File zipFile = new File(downloadFolder, filename);

        if (!zipFile.exists()) {
            return url;
        }


        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            ZipEntry zipEntry;
            boolean indexVerified = false;
            // Every entry is written under html/extract with its sanitized name, but only the
            // index.html entry is hashed.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                String name = Util.sanitizeZipEntryName(zipEntry.getName());
                boolean checkSha1 = "index.html".equals(name);
                File newFile = new File(extractFolder, name);
                new File(newFile.getParent()).mkdirs();

                FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    // Hashing the same buffer that is written means the check covers exactly the
                    // extracted bytes.
                    while ((count = zipInputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, count);
                        if (checkSha1) digest.update(buffer, 0, count);
                    }

                    if (checkSha1) {
                        String hash = Util.convToHex(digest.digest());
                        Logger.debug("==080==", "hash = %s", hash);
                        Logger.debug("==080==", "sha1 = %s", sha1);
                        // On a mismatch extraction stops and the remote URL is kept, while files
                        // written so far remain. A zip with no index.html also keeps the remote
                        // URL.
                        if (!hash.equalsIgnoreCase(sha1)) {
                            indexVerified = false;
                            break;
                        }
                        indexVerified = true;
                    }
                } finally {
                    fileOutputStream.close();
                }
            }
            zipInputStream.closeEntry();
            zipInputStream.close();
            if (indexVerified) {
                url = "file://" + new File(extractFolder, "index.html") + url.substring(url.indexOf('?'));
            }
        } catch (Exception e) {
            // Failures are logged and the original URL is returned, since the rewrite is the last
            // step of the try.
            Logger.error("==080==", "", e);
        }

        return url;
    }

    /**
     * by default does nothing.
     */
    protected void notifyGridHidden() {

    }

    @Override
    protected void hideInternal() {
        // Undoes the portrait lock from showInternal: sensor landscape on API 9 and later, fixed
        // landscape before that.
        if (rotated) {
            rotated = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        ViewGroup viewGroup = getDialog() == null ? (ViewGroup) main.findViewById(includeID) : (ViewGroup) getDialog().findViewById(includeID);
        viewGroup.setVisibility(View.GONE);
        // Emptying the container is what lets the next showInternal inflate the layout again.
        if (viewGroup.getChildCount() > 0) {
            viewGroup.removeAllViews();
        }

        GridManager.showFreeGridAtStartup(main, true);
        notifyGridHidden();
    }

    @Override
    protected boolean canShowInternal() {
        return loadUrl != null;
    }

    protected abstract void hideImpl();

    public static class GridResponse implements NonObfuscatable {
        /**
         * Read from the stored "jsonResponse"; setupURL compares it with the index.html hash.
         */
        public String newsContainerSha1;

        @Override
        public String toString() {
            return "newsContainerSha1 = " + newsContainerSha1;
        }
    }

    private class O7WebViewClient extends WebViewClient {
        private boolean jsInitCalled = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.startsWith("o7urlhttp://")) {
                url = url.replace("o7urlhttp://", "http://");
            }

            // Closing after a click is on unless "gridCloseAfterClick" is stored as false.
            // Returning true keeps the WebView from loading the link itself.
            if (main.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("gridCloseAfterClick", true)) {
                hideImpl();
            }

            openUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Init() is called only after the first page finishes, once per client.
            if (!jsInitCalled) {
                jsInitCalled = true;

                try {
                    view.loadUrl("javascript:Init();");
                } catch (Exception ignored) {
                }
            }
        }
    }

    public class JSInterface {

        /**
         * These fields are read when the bridge is created in showInternal, so the page starts
         * from the stored value, or 1 when none is stored.
         */
        SharedPreferences settings = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        int gridPage = settings.getInt("gridPage", 1);

        boolean stop = false;

        /**
         * Called from page script through the "O7" bridge with a URL whose "page" parameter names
         * the shown page. The page only moves forward; the first lower page sets stop, which
         * freezes it for the rest of this show. Example: starting at 2, pages 2, 3, 1, 4 store 2
         * then 3, stop at 1 and ignore 4.
         */
        @JavascriptInterface
        public void imp(String url) {
            Logger.debug(TAG, "imp(): %s", url);
            try {
                Uri uri = Uri.parse(url);
                String currentPage = uri.getQueryParameter("page");
                if (currentPage != null) {
                    int i = Integer.parseInt(currentPage);
                    Logger.debug(TAG, "imp(): gridPage = %s, newPage = %s, stop = %s", gridPage, i, stop);
                    if (!stop) {
                        if (i >= gridPage) {
                            gridPage = i;
                            settings.edit().putInt("gridPage", gridPage).apply();
                        } else {
                            stop = true;
                        }
                    }
                }
            } catch (Exception e) {
                // A non-numeric page parameter throws NumberFormatException, which is caught here
                // and leaves the stored page unchanged.
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void preload(String url) {

        }
    }


}
