/*
 * Full-screen dialog hosting a video-capable web view. The constructor saves the activity's
 * orientation and system UI flags, then configures the web view for JavaScript, plugins, autoplay
 * and mixed content. It forces portrait and wires the close button. finish() restores the saved
 * state, clears views and dismisses. onStart, onStop and focus changes resume or pause the web
 * view, and onStop also destroys it.
 */
package com.ixtenix.funnetworks.ui.videogallery.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;

public class VideoGalleryDialog extends Dialog {

    private Activity activity;
    /**
     * Captured before portrait is forced, and restored in finish().
     */
    private int preOrientationSetting;
    /**
     * Before KitKat this stays 0, so finish() restores 0.
     */
    private int preSystemUiVisibilityFlags;
    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    private RelativeLayout videoGalleryLayout;

    @SuppressLint("SetJavaScriptEnabled")
    public VideoGalleryDialog(Activity a) {
        super(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(R.layout.video_gallery_layout);

        this.activity = a;
        preOrientationSetting = a.getRequestedOrientation();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            preSystemUiVisibilityFlags = a.getWindow().getDecorView().getSystemUiVisibility();
        }
        // Because the dialog is not cancelable, the base back handling does not close it;
        // onBackPressed therefore calls finish() itself.
        setCancelable(false);
        setOwnerActivity(a);
        videoGalleryLayout = (RelativeLayout) findViewById(R.id.video_gallery_layout);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) videoGalleryLayout.getLayoutParams();
        // The top margin is the safe-area inset, which keeps the layout below any display
        // obstruction.
        params.setMargins(0, DisplayObstructionsHelper.getSafeAreaTop(), 0, 0);
        videoGalleryLayout.setLayoutParams(params);
        webView = (VideoEnabledWebView) findViewById(R.id.videoGalleryWebView);

        // The chrome client gets the activity as well as the web view. onBackPressed consults it
        // before the web view history.
        webChromeClient = new VideoEnabledWebChromeClient(webView, activity);
        webView.setWebChromeClient(webChromeClient);

        webView.setWebViewClient(new O7WebViewClient(activity));

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Allows media to start without a tap.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an HTTPS page load HTTP resources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Applied to the activity, not the dialog, so it lasts until finish() puts back
        // preOrientationSetting.
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        // Consumes the first search key press (repeat count 0); repeats and all
                        // other keys pass through.
                        return event.getRepeatCount() == 0;
                    default:
                        return false;
                }
            }
        });

        findViewById(R.id.closeVideoGalleryHtml).setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View v, MotionEvent event) {
                super.onRelease(v, event);
                // The close button goes through finish(), so the activity state is restored before
                // dismissing.
                VideoGalleryDialog.this.finish();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            webView.onResume();
        } else {
            webView.onPause();
        }
    }

    @Override
    public void onBackPressed() {
        // Back press order: the chrome client first, which may consume it, then web history, then
        // closing.
        if (webChromeClient.onBackPressed()) {
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Restores the activity's flags and orientation before dismiss(), which triggers the dismiss
     * listener set by VideoGalleryWebView.
     */
    private void finish() {
        activity.getWindow().getDecorView().setSystemUiVisibility(preSystemUiVisibilityFlags);
        activity.setRequestedOrientation(preOrientationSetting);
        videoGalleryLayout.removeAllViews();
        webView.removeAllViews();
        hide();
        dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.onPause();
        webView.pauseTimers();
        // The web view is destroyed after pausing, so it cannot be resumed after the dialog stops.
        webView.destroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        webView.onResume();
        webView.resumeTimers();
    }

    @Override
    public void show() {
        // Immersive flags are set first. On KitKat and later they are then replaced with the owner
        // activity's current flags. Without an owner activity, neither step runs.
        if (getOwnerActivity() != null) {
            enableImmersiveMode();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(getOwnerActivity().getWindow().getDecorView().getSystemUiVisibility());
            }
        }
        super.show();
    }

    private void enableImmersiveMode() {
        // Does nothing before KitKat or when the dialog has no window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && getWindow() != null) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }
}
