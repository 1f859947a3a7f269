/*
 * Shows one soft view at a time inside a full-screen dialog over the engine's main activity,
 * keeping the engine paused while it is up. The views are the grid (id -3), offers (-4) and
 * interstitial (-7). checkAndOpenSoftView resolves the id to one of the three helpers built in
 * initSoftViews. It refuses when the activity is paused, another view is already up, the id is
 * unknown or the helper can't show; otherwise it builds the dialog and shows the helper in it.
 * checkAndCloseSoftView reverses this: it hides the helper, dismisses the dialog, clears the
 * shared state and resumes the engine. A single-thread pool builds the VG object and then runs its
 * impression reports in order.
 */
package com.ixtenix.engine;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.ixtenix.engine.ads.EngineAdManagerCallback;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.grid.GridSoftViewHelper;
import com.ixtenix.funnetworks.o7interstitial.O7InterstitialViewHelper;
import com.ixtenix.funnetworks.ui.SoftViewHelper;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.view.nonwardrobe.OffersViewHelper;
import com.ixtenix.talkingfriends.vg.VG;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class SoftViewHandler implements EventListener {
    private static final String TAG = SoftViewHandler.class.getSimpleName();

    /**
     * Set from activity pause and resume events in onEvent; while it is true nothing opens.
     */
    private boolean mainPaused;
    /**
     * True from a successful open until a close; this flag is the guard that allows only one soft
     * view at a time.
     */
    private boolean appSoftPaused;

    private SoftViewHelper shownSoftView;
    private Dialog shownDialog;

    private EngineHelper main;

    private GridSoftViewHelper gridViewHelper;
    private OffersViewHelper offersViewHelper;
    private O7InterstitialViewHelper interstitialViewHelper;

    /**
     * A single thread means reportVGButtonImpression tasks queue behind the VG construction and
     * run only after vg is assigned.
     */
    private ExecutorService tpool = Executors.newFixedThreadPool(1);
    private VG vg;

    private void initSoftViews() {
        // All three helpers render into the same softViewPlaceholder id, which lives in the dialog
        // layout set in checkAndOpenSoftView.
        gridViewHelper = new GridSoftViewHelper(main, R.id.softViewPlaceholder) {
            @Override
            protected void hideImpl() {
                // Closes through the handler so that the dialog, the pause flag and the engine
                // state are reset along with the view.
                checkAndCloseSoftView(-3);
                SharedPreferences prefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                if(prefs.contains("buttons")) {
                    try {
                        JSONArray buttons = new JSONArray(prefs.getString("buttons", null));
                        if (prefs.contains("gridPage")) {
                            int pageIndex = prefs.getInt("gridPage", 0);
                            // Page indexes are zero-based against the stored buttons array: with 3
                            // buttons, a stored page 3 is removed and page 2 is kept.
                            if (pageIndex >= buttons.length()) {
                                // stored page no longer exists -> forget it
                                prefs.edit().remove("gridPage").apply();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Update the button we show to open the grid
                    new Thread() {
                        @Override
                        public void run() {
                            SoftViewHandler.this.main.getGridManager().gridSetup.showGridButton();
                        }
                    }.start();
                }
            }

            @Override
            public void onBannerHeightChange(int height) {

            }
        };
        offersViewHelper = new OffersViewHelper(main, R.id.softViewPlaceholder);
        offersViewHelper.setHideEarnTextView(false);

        interstitialViewHelper = new O7InterstitialViewHelper(main, R.id.softViewPlaceholder) {

            @Override
            protected void hideImpl() {
                checkAndCloseSoftView(-7);
            }

            @Override
            protected boolean canShowInternal() {
                // The interstitial counts as showable only once it is preloaded, so
                // checkAndOpenSoftView returns null for it until then.
                return isPreloaded();
            }

            @Override
            public void reportWontShow() {
                // Tells the native side that the dialog it asked for won't appear.
                EngineHelper.sendMessage("NativeInterface", "_NativeDialogCancelled", "");
            }

            @Override
            public void onBannerHeightChange(int height) {

            }
        };
    }

    public SoftViewHandler(EngineHelper main) {
        this.main = main;

        initSoftViews();

        tpool.execute(new Runnable() {
            @Override
            public void run() {
                // Built off the main thread; the last argument is true when the VCA
                // total-purchased value isn't set yet.
                vg = new VG(main, EngineAdManagerCallback.isInDebugMode(main), !main.isVcaAccountTotalPurchasedSet());
            }
        });
    }

    public SoftViewHelper checkAndOpenSoftView(int id) {
        return checkAndOpenSoftView(id, null);
    }

    public SoftViewHelper checkAndOpenSoftView(int id, String loadUrl) {
        Logger.debug(TAG, "id: %s paused = %s, appSoftPaused = %s", id, mainPaused, appSoftPaused);
        // The checks run in order, and each returns null without changing state, so a null result
        // means nothing was shown.
        if (mainPaused) {
            return null;
        }

        if (appSoftPaused) {
            // Can't open two or more things at once!
            return null;
        }

        SoftViewHelper helper = resolveSoftView(id, loadUrl);

        if (helper == null) {
            // Can't show an unknown softView
            return null;
        }

        if (!helper.canShow()) {
            return null;
        }

        // State is set before the dialog is shown, so even if show() throws below, the helper
        // counts as open and a close is needed to clear appSoftPaused.
        shownSoftView = helper;

        appSoftPaused = true;
        main.pause();

        shownDialog = new ImmersiveDialog(main, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

            @Override
            public void onBackPressed() {
                handleOnBackPressedEvent();
            }

        };
        shownDialog.setContentView(R.layout.soft_view_placeholder);
        // The dialog is not cancelable, so it closes only through checkAndCloseSoftView; back
        // presses are routed to the shown helper.
        shownDialog.setCancelable(false);
        shownDialog.setOwnerActivity(main);
        shownDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallows the first Search key press (repeat count 0) so it doesn't reach the
                // activity; all other keys fall through.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    // Prevent Search button onKeyDown from bubbling up!
                    return true;
                } else {
                    return false;
                }
            }
        });
        try {
            shownDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        helper.setDialog(shownDialog);
        helper.show();
        return helper;
    }

    protected SoftViewHelper resolveSoftView(int id, String loadUrl) {
        switch (id) {
            case -4:
                return offersViewHelper;
            case -7:
                return interstitialViewHelper;
            case -3:
                // A null loadUrl means the default grid page from GridManager, with true as the
                // second argument and the news close button. A given URL gets false and the video
                // gallery close button.
                gridViewHelper.setLoadUrl(loadUrl != null ? loadUrl : GridManager.getGridHtmlUrl(main), loadUrl == null);
                gridViewHelper.setCloseButton(loadUrl != null ? R.drawable.button_close_video_gallery : R.drawable.close_news);
                return gridViewHelper;
        }
        return null;
    }

    public void checkAndCloseSoftView(int id) {
        checkAndCloseSoftView(id, false);
    }

    public void checkAndCloseSoftView(int id, boolean skipResume) {
        Logger.debug(TAG, "id: %s", id);

        // Resolving with a null URL also resets the grid helper to its default page and close
        // button.
        SoftViewHelper helper = resolveSoftView(id, null);
        if (helper == null) {
            return;
        }

        // Any known id passes this point. The dialog dismissed is whichever one is shown, while
        // hide() goes to the helper resolved for id.
        if (shownDialog == null) {
            // Not showing any dialog
            return;
        }

        helper.hide();

        try {
            shownDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        shownDialog = null;
        shownSoftView = null;

        appSoftPaused = false;
        // skipResume lets a caller close the view while keeping the engine paused.
        if (!skipResume) {
            main.resume();
        }
    }

    public boolean handleOnBackPressedEvent() {
        // Returns the shown helper's answer, or false when no view is open.
        if (shownSoftView != null) {
            return shownSoftView.onBackPressed();
        }

        return false;
    }

    public GridSoftViewHelper getGridViewHelper() {
        return gridViewHelper;
    }

    // EventListener
    @Override
    public void onEvent(int eventType, Object data) {
        // Only resume and pause are handled; any other event id throws.
        switch (eventType) {
            case CommonEvents.MAIN_ACTIVITY_ON_RESUME:
                mainPaused = false;
                break;
            case CommonEvents.MAIN_ACTIVITY_ON_PAUSE:
                mainPaused = true;
                break;
            default:
                throw new IllegalStateException("Unhandeled event in AudioManager: " + eventType);
        }
    }

    public boolean isAppSoftPaused() {
        return appSoftPaused;
    }

    public void reportVGButtonImpression() {
        // Queued behind the VG construction on the same single thread, so vg is set by the time
        // this runs.
        tpool.execute(new Runnable() {
            @Override
            public void run() {
                vg.reportVGButtonImpression();
            }
        });
    }
}
