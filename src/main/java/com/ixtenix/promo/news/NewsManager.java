/*
 * For one news type, takes that type's section of each grid the proxy loads, parses it into
 * NewsData, and builds a NewsPreparer that downloads the creatives. When the preparer finishes,
 * its result is handled on the UI thread and the news becomes ready. open picks a downloaded
 * creative, decodes its files and shows a fullscreen dialog, and closing the dialog marks the news
 * as shown for the session. Subclasses set the type and grid key through the protected constructor
 * and change how readiness is reported by overriding the protected hooks.
 */
package com.ixtenix.promo.news;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Auto news, and the base of the manual and interstitial news: takes its section of the grid,
 * prepares the creatives, shows one in a dialog and tells the controller and BigQuery. Auto news
 * is offered once a news session.
 */
public class NewsManager implements OnDataLoad {

    /**
     * Uses the runtime class name, so each subclass logs under its own tag.
     */
    protected final String TAG = getClass().getSimpleName();

    protected final Activity activity;
    protected final OnNewsPluginController controller;
    protected final NewsEventReporter eventReporter;
    private final String newsType;
    private final String gridKey;
    private final NewsDataParser dataParser;
    private final PromoCreativeImageHandlerPool imageHandlerPool;
    private final String cacheDirPath;
    private final NewsInteraction newsInteraction = new NewsInteraction();

    /**
     * Set only when a grid section produced at least one valid creative. It is kept for
     * subclasses.
     */
    protected JSONObject newsJson;
    private NewsData newsData;
    private NewsPreparer preparer;
    private boolean isPrepared;
    private boolean isShownInSession;
    private boolean wasOpened;
    /**
     * Index where the search for a downloaded creative starts. It moves only when the data roll
     * creatives.
     */
    private int nextCreative;
    private Dialog dialog;
    private NewsContext shownContext;

    public NewsManager(Activity activity, OnNewsPluginController controller, BigQueryTracker bigQueryTracker,
                       NewsGridDataProxy gridDataProxy, PromoCreativeImageHandlerPool imageHandlerPool,
                       String cacheDirPath) {
        // Auto news reads the grid key "aN" and reports the type "auto".
        this(activity, controller, bigQueryTracker, gridDataProxy, imageHandlerPool, cacheDirPath, "auto", "aN");
    }

    protected NewsManager(Activity activity, OnNewsPluginController controller, BigQueryTracker bigQueryTracker,
                          NewsGridDataProxy gridDataProxy, PromoCreativeImageHandlerPool imageHandlerPool,
                          String cacheDirPath, final String newsType, String gridKey) {
        this.activity = activity;
        this.controller = controller;
        this.newsType = newsType;
        this.gridKey = gridKey;
        this.imageHandlerPool = imageHandlerPool;
        this.cacheDirPath = cacheDirPath;

        // One reporter per manager tags every event with this manager's type, and it also serves
        // as the callback of both parsers.
        eventReporter = new NewsEventReporter() {
            @Override
            protected String getNewsType() {
                return newsType;
            }
        };
        eventReporter.setContext(activity);
        eventReporter.setBigQueryTracker(bigQueryTracker);
        eventReporter.setNewsGridDataProxy(gridDataProxy);

        NewsCreativeDataParser creativeDataParser = new NewsCreativeDataParser(activity);
        creativeDataParser.addCreativeDataParserCallback(eventReporter);
        dataParser = new NewsDataParser() {
            @Override
            protected NewsData createNewsData() {
                return new NewsData();
            }
        };
        dataParser.setCreativeDataParser(creativeDataParser);
        dataParser.addNewsDataParserCallback(eventReporter);

        // From here on, each grid the proxy loads arrives in onDataLoad.
        gridDataProxy.addOnDataLoadCallback(this);
    }

    /**
     * A grid that is not newer than the one already prepared is left alone.
     */
    @Override
    public void onDataLoad(JSONObject data, Date dataTime, boolean isFreshData) {
        // Until a preparer exists, data that is not fresh is still taken. For example, a stored
        // grid at start comes with isFreshData false and preparer null, so it is used.
        if (preparer != null && !isFreshData) {
            Logger.debug(TAG, "No newer news data than %s", dataTime);
            return;
        }
        // Old readiness is withdrawn before parsing, so a new grid with no usable news leaves the
        // news not ready instead of showing the old creatives.
        preparer = null;
        isPrepared = false;
        reportReady(false);

        JSONObject json = data.optJSONObject(gridKey);
        if (json == null) {
            eventReporter.onMissingNewsData();
            return;
        }
        NewsData parsedData = dataParser.parseData(json);
        // The parser reports its own failure through the event reporter, so a null result needs no
        // further report here.
        if (parsedData == null) {
            return;
        }
        final NewsPreparer newPreparer = new NewsPreparer();
        newPreparer.setNewsData(parsedData);
        newPreparer.setEventReporter(eventReporter);
        newPreparer.setImageHandlerPool(imageHandlerPool);
        newPreparer.setCacheDirPath(cacheDirPath);
        // init must run before getCreativeHandlers, which it fills.
        newPreparer.init();
        // The preparer stays null here, so the next load is tried even when it is not fresh.
        if (newPreparer.getCreativeHandlers().isEmpty()) {
            eventReporter.onNoValidCreatives(parsedData);
            return;
        }

        newsJson = json;
        newsData = parsedData;
        preparer = newPreparer;
        eventReporter.onPrepareCreativesStart(parsedData);
        reportPending(true);
        // The preparer's done callback is moved to the UI thread, where the state is read and the
        // dialog is shown.
        newPreparer.startPreparingHandlers(new OnNewsPrepared() {
            @Override
            public void onPreparerDone() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPrepared(newPreparer);
                    }
                });
            }
        });
    }

    private void onPrepared(NewsPreparer donePreparer) {
        // A preparer that a newer grid replaced while it was downloading is ignored when it
        // finishes.
        if (donePreparer != preparer) {
            return;
        }
        reportPending(false);
        eventReporter.onNewsReady(newsData, "prepare");
        isPrepared = true;
        // Reports false when the news was already shown in this session, even though it is now
        // prepared.
        reportReady(isReady());
    }

    /**
     * Clears the shown mark, but only prepared news is reported as ready.
     */
    public void onNewSession() {
        isShownInSession = false;
        if (isPrepared) {
            reportReady(true);
        }
    }

    public void open(String placement) {
        NewsContext newsContext = new NewsContext(newsType, placement);
        if (!isReady()) {
            skip(newsContext, "not-ready", false);
            return;
        }

        // Runs on every open that passes the ready check, before the search for a downloaded
        // creative.
        preparer.startPreparingHandlersForOpen();
        List<NewsCreativeHandler> handlers = preparer.getCreativeHandlers();
        NewsCreativeHandler handler = findDoneHandler();
        if (handler == null) {
            // Example: with 3 creatives and nextCreative 4, the creative at 4 % 3 = 1 is prepared
            // on its own, so a later open can find it. This open is reported as skipped and
            // partially downloaded.
            preparer.startPreparingHandlerForShow(handlers.get(nextCreative % handlers.size()));
            skip(newsContext, "not-prepared", true);
            return;
        }

        Bitmap image = decode(handler.getBackgroundImageHandler());
        boolean withOverlay = handler.getOverlayImageHandler() != null;
        Bitmap overlay = withOverlay ? decode(handler.getOverlayImageHandler()) : null;
        // A missing or undecodable overlay fails the show only when the creative has an overlay
        // handler.
        if (image == null || (withOverlay && overlay == null)) {
            eventReporter.onCreativeTextureError(newsContext, handler, false, withOverlay);
            skip(newsContext, "texture-error", false);
            return;
        }

        if (newsData.isRollCreatives()) {
            // Example: showing index 2 of 3 sets nextCreative to 3, so the next search starts at 3
            // % 3 = 0. Without rolling, every search starts from the same place.
            nextCreative = handlers.indexOf(handler) + 1;
        }
        show(newsContext, handler, image, overlay);
    }

    private static Bitmap decode(PromoCreativeImageHandler imageHandler) {
        // An IOException gives null, and decodeStream also gives null for data it cannot decode;
        // either way open skips with "texture-error".
        try (InputStream in = new FileInputStream(imageHandler.getFile())) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    private void show(final NewsContext newsContext, final NewsCreativeHandler handler, Bitmap image, Bitmap overlay) {
        // A new dialog is made for each show. The field lets close and onBackPressed find it.
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.news_dialog);
        shownContext = newsContext;

        ImageView imageView = (ImageView) dialog.findViewById(R.id.news_image);
        imageView.setImageBitmap(image);
        ImageView overlayView = (ImageView) dialog.findViewById(R.id.news_overlay);
        if (overlay != null) {
            overlayView.setImageBitmap(overlay);
        } else {
            overlayView.setVisibility(View.GONE);
        }
        Button button = (Button) dialog.findViewById(R.id.news_button);
        // With no button text, the button keeps the text from the layout.
        if (handler.getCreativeData().getButtonText() != null) {
            button.setText(handler.getCreativeData().getButtonText());
        }

        View.OnClickListener onCreativeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreativeClicked(newsContext, handler);
            }
        };
        imageView.setOnClickListener(onCreativeClick);
        button.setOnClickListener(onCreativeClick);
        dialog.findViewById(R.id.news_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(false);
            }
        });
        // A cancel, such as the back key closing the dialog, is reported as closed by the back
        // button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                close(true);
            }
        });
        dialog.show();

        // The first-open flag is true only for the first show in this manager's lifetime.
        eventReporter.onNewsOpen(newsContext, !wasOpened);
        wasOpened = true;
        eventReporter.onCreativeShow(newsContext, handler, false);
    }

    private void onCreativeClicked(NewsContext newsContext, NewsCreativeHandler handler) {
        eventReporter.onCreativeClick(newsContext, handler, false);
        controller.onNewsCreativeClicked(newsInteraction, newsContext, handler);
        if (newsData.isShouldCloseOnClick()) {
            close(false);
        }
    }

    /**
     * The field is cleared before dismiss, so any repeated call returns early, and the close event
     * and the controller callback fire once per show.
     */
    private void close(boolean byBackButton) {
        if (dialog == null) {
            return;
        }
        Dialog shownDialog = dialog;
        dialog = null;
        shownDialog.dismiss();

        eventReporter.onNewsClose(shownContext, byBackButton);
        onClosed();
        controller.onNewsClosed(this);
    }

    /**
     * Returns true and closes only while a dialog is up; otherwise the back press is left to the
     * caller.
     */
    public boolean onBackPressed() {
        if (dialog == null) {
            return false;
        }
        close(true);
        return true;
    }

    protected void skip(NewsContext newsContext, String reason, boolean partiallyDownloaded) {
        eventReporter.onShowSkip(newsContext, reason, partiallyDownloaded);
        controller.onNewsCanceled();
    }

    /**
     * Ready means prepared and not yet closed in this session. A skipped open does not change it.
     */
    protected boolean isReady() {
        return isPrepared && !isShownInSession;
    }

    /**
     * The first prepared creative, starting after the last one shown when the data roll them.
     */
    protected NewsCreativeHandler findDoneHandler() {
        // Example: with 3 creatives and nextCreative 1, the order checked is 1, 2, 0.
        List<NewsCreativeHandler> handlers = preparer.getCreativeHandlers();
        for (int i = 0; i < handlers.size(); i++) {
            NewsCreativeHandler handler = handlers.get((nextCreative + i) % handlers.size());
            if (handler.isDone()) {
                return handler;
            }
        }
        return null;
    }

    /**
     * Overridden by subclasses; this base version reports auto news readiness.
     */
    protected void reportReady(boolean isReady) {
        controller.onAutoNewsReady(isReady);
    }

    protected void reportPending(boolean isPending) {
        controller.onAutoNewsPending(isPending);
    }

    /**
     * Only a closed show marks the session as used, and readiness is withdrawn at once.
     */
    protected void onClosed() {
        isShownInSession = true;
        reportReady(false);
    }
}
