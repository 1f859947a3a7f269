/*
 * Holds the background, overlay and video handlers of one creative, all made by a shared pool, and
 * runs their preparation on that pool's executor. isPreparing blocks a second start while one is
 * queued or running. hasFailed, once set by any exception, blocks every later start that does not
 * pass checkSingleHandler as true. The feedback receives onStart, then either onError with the
 * exception or onFinish with this handler, on the pool's thread.
 */
package com.ixtenix.promo.news;

import com.ixtenix.promo.news.creative.PromoCreativeData;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.task.TaskFeedback;

/**
 * Prepares the images (and video) of one creative. A creative that failed is not tried again
 * unless it is prepared on its own for a show.
 */
public class NewsCreativeHandler {

    private final PromoCreativeData creativeData;
    private final PromoCreativeImageHandlerPool imageHandlerPool;
    private final PromoCreativeImageHandler backgroundImageHandler;
    private final PromoCreativeImageHandler overlayImageHandler;
    private final PromoCreativeImageHandler videoHandler;

    private volatile boolean isPreparing;
    private volatile boolean hasFailed;

    public NewsCreativeHandler(NewsCreativeData newsCreativeData, PromoCreativeImageHandlerPool imageHandlerPool,
                               String cacheDirPath) {
        // The cast needs the PromoCreativeData that the parser creates; any other NewsCreativeData
        // subclass throws ClassCastException here.
        this.creativeData = (PromoCreativeData) newsCreativeData;
        this.imageHandlerPool = imageHandlerPool;
        backgroundImageHandler = imageHandlerPool.createImageHandler(creativeData.getBackgroundImageUrl(), cacheDirPath);
        overlayImageHandler = imageHandlerPool.createImageHandler(creativeData.getOverlayImageUrl(), cacheDirPath);
        videoHandler = imageHandlerPool.createImageHandler(creativeData.getVideoUrl(), cacheDirPath);
    }

    /**
     * The background handler is always required. A null overlay or video handler counts as nothing
     * to wait for.
     */
    public boolean isDone() {
        return backgroundImageHandler.isDone()
                && (overlayImageHandler == null || overlayImageHandler.isDone())
                && (videoHandler == null || videoHandler.isDone());
    }

    /**
     * Example: for a creative that failed before and is neither preparing nor done, this gives
     * false with checkSingleHandler false and true with it true.
     */
    public boolean canPrepare(boolean checkSingleHandler) {
        return !isPreparing && !isDone() && (checkSingleHandler || !hasFailed);
    }

    public void prepareAsync(final TaskFeedback<Object> feedback, boolean checkSingleHandler) {
        // Set before the task is queued, so canPrepare already returns false while the task waits
        // in the pool, which stops a second submission.
        isPreparing = true;
        imageHandlerPool.execute(new Runnable() {
            @Override
            public void run() {
                feedback.onStart();
                try {
                    // The files are prepared one after another, so a background failure means the
                    // overlay and video are not tried in this run.
                    backgroundImageHandler.prepare();
                    if (overlayImageHandler != null) {
                        overlayImageHandler.prepare();
                    }
                    if (videoHandler != null) {
                        videoHandler.prepare();
                    }
                } catch (Exception e) {
                    // The flags are volatile because the pool thread writes them while other
                    // threads read them in canPrepare. hasFailed is never cleared.
                    hasFailed = true;
                    isPreparing = false;
                    feedback.onError(e);
                    return;
                }
                // Cleared before onFinish, so a start made from the callback is not blocked.
                isPreparing = false;
                feedback.onFinish(NewsCreativeHandler.this);
            }
        });
    }

    public PromoCreativeData getCreativeData() {
        return creativeData;
    }

    /**
     * Returns the same object as getCreativeData, typed as the base class.
     */
    public NewsCreativeData getNewsCreativeData() {
        return creativeData;
    }

    public PromoCreativeImageHandler getBackgroundImageHandler() {
        return backgroundImageHandler;
    }

    public PromoCreativeImageHandler getOverlayImageHandler() {
        return overlayImageHandler;
    }

    public PromoCreativeImageHandler getVideoHandler() {
        return videoHandler;
    }
}
