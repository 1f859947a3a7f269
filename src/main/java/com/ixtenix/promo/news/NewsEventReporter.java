/*
 * Turns promo news lifecycle callbacks (parsing failures, creative image caching and download,
 * preparation, show, click, close and video playback) into analytics events sent through a
 * BigQueryTracker. Every event method follows the same path. It logs the call, returns early
 * unless the event's group is active in the tracker, builds an event with createPromoBuilder,
 * attaches the subclass's getNewsType plus call-specific values, and hands the event to the
 * tracker. The tracker and context must be set through the setters before any event method runs,
 * because the group check and build both read them. onShowSkip is the only method with state of
 * its own: it remembers the last skip reason so it can suppress repeats.
 */
package com.ixtenix.promo.news;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Logger;

import java.util.Date;

import org.json.JSONObject;

/**
 * Abstract News event reporting class.
 */
public abstract class NewsEventReporter implements OnCreativeDataParser, OnNewsDataParser {

    /**
     * These five event groups are checked one at a time through areNewsEventsActive, so the
     * tracker can switch main, parse, data, creative and video reporting on or off separately.
     * Every event method here is gated by exactly one of them.
     */
    protected final static String BQ_EVENT_GID_PROMO_MAIN = "promo-main";
    protected final static String BQ_EVENT_GID_PROMO_PARSE = "promo-parse";
    protected final static String BQ_EVENT_GID_PROMO_DATA = "promo-data";
    protected final static String BQ_EVENT_GID_PROMO_CREATIVE = "promo-creative";
    protected final static String BQ_EVENT_GID_PROMO_VIDEO = "promo-video";

    /**
     * The tag is resolved from the runtime class, so log lines carry the concrete subclass name
     * rather than NewsEventReporter.
     */
    protected final String TAG = getClass().getSimpleName();
    protected Context context;
    protected BigQueryTracker bigQueryTracker;
    /**
     * Only getDataTime reads this field, and it stays null until setNewsGridDataProxy is called.
     */
    private NewsGridDataProxy newsGridDataProxy;

    /**
     * Holds the reason from the most recent unsuppressed onShowSkip call, and the next call
     * compares against it to drop repeated skips while content is partially downloaded. It is null
     * until the first skip.
     */
    protected String lastShowSkipReason;

    /**
     * Each subclass supplies this value, and it goes into setP5 on every event built here, so
     * events from different news types can share the same event names.
     */
    protected abstract String getNewsType();

    /**
     * This delegates to the proxy, so it throws NullPointerException if setNewsGridDataProxy has
     * not been called.
     */
    protected Date getDataTime() {
        return newsGridDataProxy.getDataTime();
    }

    /**
     * Event methods call this before building anything, so a disabled group costs only this check.
     * It dereferences bigQueryTracker, so setBigQueryTracker must have run first.
     */
    public boolean areNewsEventsActive(String eventGroupId) {
        return bigQueryTracker.isGroupActive(eventGroupId);
    }

    /**
     * Callers pass the event name first, but the Builder receives the group id first; keep this
     * swap in mind when adding calls.
     */
    protected BigQueryEvent.Builder createPromoBuilder(String eventName, String eventGroupId) {
        return new BigQueryEvent.Builder(eventGroupId, eventName);
    }

    public void onMissingNewsData() {
        Logger.warning(TAG, "onMissingNewsData()");
        // Missing data has a group of its own, so it can be tracked while the parse and main
        // groups are off.
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_DATA)) {
            return;
        }
        BigQueryEvent missingDataEvent = createPromoBuilder("data-missing", BQ_EVENT_GID_PROMO_DATA)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(missingDataEvent);
    }

    @Override
    public void onNewsParseError(JSONObject parsedData, Exception e) {
        Logger.warning(TAG, "onNewsParseError: '%s'", parsedData, e);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_PARSE)) {
            return;
        }
        // Reading e.getMessage() means e must be non-null. The three parse callbacks share the
        // promo-parse group and differ only in event name.
        BigQueryEvent newsParseErrorEvent = createPromoBuilder("parse-error", BQ_EVENT_GID_PROMO_PARSE)
                .setP2(e.getMessage())
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(newsParseErrorEvent);
    }

    @Override
    public void onCreativeParseError(JSONObject parsedData, Exception e) {
        Logger.warning(TAG, "onCreativeParseError: '%s'", parsedData, e);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_PARSE)) {
            return;
        }
        // This has the same shape as onNewsParseError but is named parse-error-creative, so
        // creative failures can be counted apart from news-level ones in the same group.
        BigQueryEvent creativeParseErrorEvent = createPromoBuilder("parse-error-creative", BQ_EVENT_GID_PROMO_PARSE)
                .setP2(e.getMessage())
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(creativeParseErrorEvent);
    }

    @Override
    public void onButtonTextParseError(JSONObject parsedData, Exception e) {
        Logger.warning(TAG, "onButtonTextParseError: '%s'", parsedData, e);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_PARSE)) {
            return;
        }
        // This is the third variant in the parse group, told apart only by the
        // parse-error-buttontext name.
        BigQueryEvent buttonTextParseErrorEvent = createPromoBuilder("parse-error-buttontext", BQ_EVENT_GID_PROMO_PARSE)
                .setP2(e.getMessage())
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(buttonTextParseErrorEvent);
    }

    public void onNoValidCreatives(NewsData newsData) {
        Logger.debug(TAG, "onNoValidCreatives: '%s'", newsData);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            return;
        }
        // Only the news type is recorded; newsData is used just for the log line.
        BigQueryEvent bqEvent = createPromoBuilder("no-valid-creatives", BQ_EVENT_GID_PROMO_MAIN)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(bqEvent);
    }

    public void onPrepareCreativesStart(NewsData newsData) {
        Logger.debug(TAG, "onPrepareCreativesStart: '%s'", newsData);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            return;
        }
        BigQueryEvent bqEvent = createPromoBuilder("prepare-start", BQ_EVENT_GID_PROMO_MAIN)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(bqEvent);
    }

    public void onNewsReady(NewsData newsData, String source) {
        Logger.debug(TAG, "onNewsReady: '%s'", newsData);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            return;
        }
        // The caller-supplied source string is recorded through setP2 alongside the news type.
        BigQueryEvent bqEvent = createPromoBuilder("show-ready", BQ_EVENT_GID_PROMO_MAIN)
                .setP2(source)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(bqEvent);
    }

    public void onCreativeImageCacheReadError(NewsCreativeHandler creativeHandler, boolean isLocalImage, Exception e) {
        Logger.warning(TAG, "onCreativeImageCacheReadError: '%s' --- '%s'", creativeHandler, isLocalImage, e);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            return;
        }

        // isLocalImage is encoded as 1 or 0 through setP3, the same encoding the cache-write and
        // download events use.
        BigQueryEvent creativeImageErrorEvent = createPromoBuilder("creative-image-cache-read-error", BQ_EVENT_GID_PROMO_CREATIVE)
                .setP2(e.getMessage())
                .setP3(isLocalImage ? 1 : 0)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(creativeImageErrorEvent);
    }

    public void onCreativeImageZeroCacheReadError(NewsCreativeHandler creativeHandler, boolean isLocalImage) {
        Logger.warning(TAG, "onCreativeImageZeroCacheReadError: '%s' --- '%s'", creativeHandler, isLocalImage);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            return;
        }

        // This reuses the creative-image-cache-read-error name but puts the fixed text Zero data
        // in setP2 instead of an exception message, so the two read failures are told apart only
        // by that value.
        BigQueryEvent creativeImageErrorEvent = createPromoBuilder("creative-image-cache-read-error", BQ_EVENT_GID_PROMO_CREATIVE)
                .setP2("Zero data")
                .setP3(isLocalImage ? 1 : 0)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(creativeImageErrorEvent);
    }

    public void onCreativeImageCacheWriteError(NewsCreativeHandler creativeHandler, boolean isLocalImage, int dataLength, Exception e) {
        // dataLength and creativeHandler appear only in the log, not in the event.
        Logger.warning(TAG, "onCreativeImageCacheWriteError: '%s' --- '%s' --- '%d'", creativeHandler, isLocalImage, dataLength, e);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            return;
        }

        BigQueryEvent creativeImageErrorEvent = createPromoBuilder("creative-image-cache-write-error", BQ_EVENT_GID_PROMO_CREATIVE)
                .setP2(e.getMessage())
                .setP3(isLocalImage ? 1 : 0)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(creativeImageErrorEvent);
    }

    public void onCreativeImageDownloadStart(NewsCreativeHandler creativeHandler, boolean isLocalImage) {
        Logger.debug(TAG, "onCreativeImageDownloadStart: '%s' --- '%s'", creativeHandler, isLocalImage);

        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            return;
        }

        // A download start sets no setP2 value and carries only the local flag and the news type.
        BigQueryEvent creativeImageBqEvent = createPromoBuilder("creative-image-download-start", BQ_EVENT_GID_PROMO_CREATIVE)
                .setP3(isLocalImage ? 1 : 0)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(creativeImageBqEvent);
    }

    public void onCreativeImageDownloadError(NewsCreativeHandler creativeHandler, boolean isLocalImage, Exception e) {
        Logger.warning(TAG, "onCreativeImageDownloadError: '%s' --- '%s", creativeHandler, isLocalImage, e);

        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            return;
        }

        BigQueryEvent creativeImageErrorEvent = createPromoBuilder("creative-image-download-error", BQ_EVENT_GID_PROMO_CREATIVE)
                .setP2(e.getMessage())
                .setP3(isLocalImage ? 1 : 0)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(creativeImageErrorEvent);
    }

    public void onCreativeImagePrepareStart(NewsCreativeHandler creativeHandler, boolean isVideo) {
        Logger.debug(TAG, "onCreativeImagePrepareStart: '%s' --- '%s'", creativeHandler, isVideo);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            return;
        }

        // Here setP3 carries isVideo rather than isLocalImage, so the meaning of that slot depends
        // on the event name.
        BigQueryEvent creativeImageBqEvent = createPromoBuilder("creative-image-prepare-start", BQ_EVENT_GID_PROMO_CREATIVE)
                .setP3(isVideo ? 1 : 0)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(creativeImageBqEvent);
    }

    public void onCreativeImagePrepareFinish(NewsCreativeHandler creativeHandler, boolean isVideo, boolean isSuccess) {
        Logger.debug(TAG, "onCreativeImagePrepareFinish: '%s' --- '%s' --- '%s'", creativeHandler, isVideo, isSuccess);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            return;
        }

        // setP4 is inverted compared with the other flags: a successful prepare records 0 and a
        // failure records 1.
        BigQueryEvent creativeImagePrepareFinishBqEvent = createPromoBuilder("creative-image-prepare-finish", BQ_EVENT_GID_PROMO_CREATIVE)
                .setP3(isVideo ? 1 : 0)
                .setP4(isSuccess ? 0 : 1)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(creativeImagePrepareFinishBqEvent);
    }

    public String onShowSkip(NewsContext newsContext, String reason, boolean partiallyDownloaded) {
        // Repeats are suppressed: when partiallyDownloaded is true and the reason equals the last
        // one, nothing is logged or sent. For example, two calls with reason A and
        // partiallyDownloaded true send one show-skip event, and a third call with A and
        // partiallyDownloaded false sends again. Because equals is called on reason, reason must
        // be non-null whenever partiallyDownloaded is true.
        if (partiallyDownloaded && reason.equals(lastShowSkipReason)) {
            return lastShowSkipReason;
        }

        Logger.debug(TAG, "onShowSkip: '%s' --- '%s'", newsContext, reason);
        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            BigQueryEvent bqEvent = createPromoBuilder("show-skip", BQ_EVENT_GID_PROMO_MAIN)
                    .setP2(reason)
                    .setP5(getNewsType())
                    .build(context);
            bigQueryTracker.addEvent(bqEvent);
        }

        // The stored reason is updated even when the main group is inactive, so suppression works
        // the same whatever the tracking state. The caller gets the stored reason back on both
        // paths.
        lastShowSkipReason = reason;
        return lastShowSkipReason;
    }

    public void onNewsOpen(NewsContext newsContext, boolean isCold) {
        Logger.debug(TAG, "onNewsOpen: '%s' --- '%s'", newsContext, isCold);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            return;
        }
        // isCold goes into setP4 as 1 or 0.
        BigQueryEvent bqEvent = createPromoBuilder("open", BQ_EVENT_GID_PROMO_MAIN)
                .setP4(isCold ? 1 : 0)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(bqEvent);
    }

    public void onCreativeShow(NewsContext newsContext, NewsCreativeHandler creativeHandler, boolean isVideo) {
        Logger.debug(TAG, "onCreativeShow: '%s' --- '%s' --- '%s'", newsContext, creativeHandler, isVideo);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            return;
        }
        // In the main group setP4 carries isVideo, whereas the creative group's events put isVideo
        // in setP3.
        BigQueryEvent bqEvent = createPromoBuilder("creative-show", BQ_EVENT_GID_PROMO_MAIN)
                .setP4(isVideo ? 1 : 0)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(bqEvent);
    }

    public void onCreativeTextureError(NewsContext newsContext, NewsCreativeHandler creativeHandler, boolean isVideo, boolean withIcon) {
        // Unlike the other methods, this one formats the message with String.format before
        // logging, so %b renders the two flags as true or false.
        Logger.warning(TAG, String.format("onCreativeTextureError(%s, %s, %b, %b)", newsContext, creativeHandler, isVideo, withIcon));

        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            return;
        }
        // Both flags are recorded: isVideo through setP3 and withIcon through setP4.
        BigQueryEvent bqEvent = createPromoBuilder("creative-texture-error", BQ_EVENT_GID_PROMO_CREATIVE)
                .setP3(isVideo ? 1 : 0)
                .setP4(withIcon ? 1 : 0)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(bqEvent);
    }

    public void onCreativeClick(NewsContext newsContext, NewsCreativeHandler creativeHandler, boolean isVideo) {
        Logger.debug(TAG, "onCreativeClick: '%s' --- '%s' --- '%s'", newsContext, creativeHandler, isVideo);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            return;
        }
        BigQueryEvent bqEvent = createPromoBuilder("creative-click", BQ_EVENT_GID_PROMO_MAIN)
                .setP4(isVideo ? 1 : 0)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(bqEvent);
    }

    public void onNewsClose(NewsContext newsContext, boolean byBackButton) {
        Logger.debug(TAG, "onNewsClose: '%s' --- '%s'", newsContext, byBackButton);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            return;
        }
        // byBackButton goes into setP4 as 1 or 0.
        BigQueryEvent bqEvent = createPromoBuilder("close", BQ_EVENT_GID_PROMO_MAIN)
                .setP4(byBackButton ? 1 : 0)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(bqEvent);
    }

    // BQ video logging
    public void onVideoStarted(NewsContext newsContext, NewsCreativeHandler creativeHandler) {
        Logger.debug(TAG, "onVideoStarted: '%s'", newsContext);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_VIDEO)) {
            return;
        }

        // Video events identify the creative: the advertised app id goes through setP1 and the
        // creative id through setP2. So creativeHandler and both data objects it returns must be
        // non-null.
        BigQueryEvent bqEvent = createPromoBuilder("video-started", BQ_EVENT_GID_PROMO_VIDEO)
                .setP1(creativeHandler.getNewsCreativeData().getAdvertisedAppId())
                .setP2(creativeHandler.getCreativeData().getId())
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(bqEvent);
    }

    public void onVideoCompleted(NewsContext newsContext, int videoDuration, NewsCreativeHandler creativeHandler) {
        Logger.debug(TAG, "onVideoCompleted: '%s' --- '%d'", newsContext, videoDuration);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_VIDEO)) {
            return;
        }

        // videoDuration is passed unchanged to setP3. The completed, clicked and closed events
        // share this layout and differ only by name.
        BigQueryEvent bqEvent = createPromoBuilder("video-completed", BQ_EVENT_GID_PROMO_VIDEO)
                .setP1(creativeHandler.getNewsCreativeData().getAdvertisedAppId())
                .setP2(creativeHandler.getCreativeData().getId())
                .setP3(videoDuration)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(bqEvent);
    }

    public void onVideoClicked(NewsContext newsContext, int videoDuration, NewsCreativeHandler creativeHandler) {
        Logger.debug(TAG, "onVideoClicked: '%s' --- '%d'", newsContext, videoDuration);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_VIDEO)) {
            return;
        }

        BigQueryEvent bqEvent = createPromoBuilder("video-clicked", BQ_EVENT_GID_PROMO_VIDEO)
                .setP1(creativeHandler.getNewsCreativeData().getAdvertisedAppId())
                .setP2(creativeHandler.getCreativeData().getId())
                .setP3(videoDuration)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(bqEvent);
    }

    public void onVideoClosed(NewsContext newsContext, int videoDuration, NewsCreativeHandler creativeHandler) {
        Logger.debug(TAG, "onVideoClosed: '%s' --- '%d'", newsContext, videoDuration);
        if (!areNewsEventsActive(BQ_EVENT_GID_PROMO_VIDEO)) {
            return;
        }

        BigQueryEvent bqEvent = createPromoBuilder("video-closed", BQ_EVENT_GID_PROMO_VIDEO)
                .setP1(creativeHandler.getNewsCreativeData().getAdvertisedAppId())
                .setP2(creativeHandler.getCreativeData().getId())
                .setP3(videoDuration)
                .setP5(getNewsType())
                .build(context);
        bigQueryTracker.addEvent(bqEvent);
    }


    // ------------------- Setters: ------------------ //

    public void setBigQueryTracker(BigQueryTracker bigQueryTracker) {
        // This must be set before any event method runs, since each one starts with
        // bigQueryTracker.isGroupActive.
        this.bigQueryTracker = bigQueryTracker;
    }

    public void setContext(Activity context) {
        // Keeping the application context instead of the Activity means the reporter does not keep
        // the Activity reachable after it is destroyed. build(context) receives this value on
        // every event.
        this.context = context.getApplicationContext();
    }

    public void setNewsGridDataProxy(NewsGridDataProxy newsGridDataProxy) {
        this.newsGridDataProxy = newsGridDataProxy;
    }
}
