/*
 * Decides, from the news data's precache strategy, which creative handlers to prepare ahead of
 * time and when to notify a single waiting callback that enough are ready. init turns each
 * creative whose advertised app is not installed into a handler and, if an event reporter is set,
 * forwards its image and video events to that reporter. startPreparingHandlers stores the callback
 * and runs continuePreparingFirstHandlers, which inspects which handlers are done and either fires
 * the callback or starts more handlers under a concurrency cap. Each handler's finish, cancel or
 * error lowers the shared preparing count and re-runs that check, so preparation advances as a
 * chain until the strategy is met. The news data, image pool and cache path must be set before
 * init, and init must run before any start call.
 */
package com.ixtenix.promo.news;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.util.Assert;

public class NewsPreparer {
    /**
     * Taken from the runtime class, so subclasses log under their own name.
     */
    protected final String TAG = getClass().getSimpleName();

    private NewsData newsData;
    /**
     * Filled by init in creative order; the handler at index 0 decides whether the first creative
     * is done.
     */
    private List<NewsCreativeHandler> creativeHandlers;

    /**
     * Read only during handler creation, so it must be set before init for any events to be
     * reported.
     */
    private NewsEventReporter eventReporter;

    private PromoCreativeImageHandlerPool imageHandlerPool;
    private String cacheDirPath;

    /**
     * One-shot: callDoneCallback takes it and clears it, so any later done check does nothing.
     */
    private OnNewsPrepared newsPreparedCallback;

    /**
     * Set by startPreparingHandlers and never reset, so that method can succeed only once per
     * instance.
     */
    protected boolean isStarted;
    /**
     * Changed from task callbacks on several threads and read in checkAndStartPreparingHandler.
     */
    protected final AtomicInteger preparingHandlerCount = new AtomicInteger();

    /**
     * Reads newsData, the image pool and the cache path through createHandler. Calling it again
     * builds a fresh list and registers events on the new handlers.
     */
    public void init() {
        creativeHandlers = new ArrayList<>(newsData.getCreatives().size());

        for (int i = 0; i < newsData.getCreatives().size(); i++) {
            final NewsCreativeHandler handler = createHandler(newsData.getCreatives().get(i));

            // Installed apps yield null and are skipped, so the list can be shorter than the
            // creatives. With three creatives where the first app is installed, two handlers
            // result and the second creative becomes index 0.
            if (handler != null) {
                creativeHandlers.add(handler);
            }
        }
    }

    protected NewsCreativeHandler createHandler(NewsCreativeData newsCreativeData) {
        if (newsCreativeData.isAdvertisedAppInstalled()) {
            return null;
        }

        final NewsCreativeHandler handler = new NewsCreativeHandler(newsCreativeData,
                imageHandlerPool, cacheDirPath);

        registerHandlerEvents(handler);

        return handler;
    }

    /**
     * Events are tagged with this creative handler and a flag that is true only for the overlay
     * image. A prepare finish is reported as successful when it was not cancelled.
     */
    protected void registerHandlerEvents(final NewsCreativeHandler handler) {
        if (eventReporter == null) {
            return;
        }

        // Each of the three sub-handlers may be null; only those present get a listener.
        if (handler.getBackgroundImageHandler() != null) {
            handler.getBackgroundImageHandler().addCreativeHandlerCallback(new OnNewsPreparer() {
                @Override
                public void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception e) {
                    eventReporter.onCreativeImageCacheReadError(handler, false, e);
                }

                @Override
                public void onZeroCacheReadError(PromoCreativeImageHandler imageHandler) {
                    eventReporter.onCreativeImageZeroCacheReadError(handler, false);
                }

                @Override
                public void onCacheWriteError(PromoCreativeImageHandler imageHandler,
                                              int progress, Exception e) {
                    eventReporter.onCreativeImageCacheWriteError(handler, false, progress, e);
                }

                @Override
                public void onDownloadStart(PromoCreativeImageHandler imageHandler) {
                    eventReporter.onCreativeImageDownloadStart(handler, false);
                }

                @Override
                public void onDownloadError(PromoCreativeImageHandler imageHandler, Exception e) {
                    eventReporter.onCreativeImageDownloadError(handler, false, e);
                }

                @Override
                public void onPrepareStart(PromoCreativeImageHandler imageHandler) {
                    eventReporter.onCreativeImagePrepareStart(handler, false);
                }

                @Override
                public void onPrepareFinish(PromoCreativeImageHandler imageHandler,
                                            boolean isCancelled) {
                    eventReporter.onCreativeImagePrepareFinish(handler, false, !isCancelled);
                }
            });
        }

        if (handler.getOverlayImageHandler() != null) {
            handler.getOverlayImageHandler().addCreativeHandlerCallback(new OnNewsPreparer() {
                @Override
                public void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception e) {
                    eventReporter.onCreativeImageCacheReadError(handler, true, e);
                }

                @Override
                public void onZeroCacheReadError(PromoCreativeImageHandler imageHandler) {
                    eventReporter.onCreativeImageZeroCacheReadError(handler, true);
                }

                @Override
                public void onCacheWriteError(PromoCreativeImageHandler imageHandler,
                                              int progress, Exception e) {
                    eventReporter.onCreativeImageCacheWriteError(handler, true, progress, e);
                }

                @Override
                public void onDownloadStart(PromoCreativeImageHandler imageHandler) {
                    eventReporter.onCreativeImageDownloadStart(handler, true);
                }

                @Override
                public void onDownloadError(PromoCreativeImageHandler imageHandler, Exception e) {
                    eventReporter.onCreativeImageDownloadError(handler, true, e);
                }

                @Override
                public void onPrepareStart(PromoCreativeImageHandler imageHandler) {
                    eventReporter.onCreativeImagePrepareStart(handler, true);
                }

                @Override
                public void onPrepareFinish(PromoCreativeImageHandler imageHandler,
                                            boolean isCancelled) {
                    eventReporter.onCreativeImagePrepareFinish(handler, true, !isCancelled);
                }
            });
        }

        // Video events go through the same image reporter methods with the flag false, just as the
        // background image does.
        if (handler.getVideoHandler() != null) {
            handler.getVideoHandler().addCreativeHandlerCallback(new OnNewsPreparer() {
                @Override
                public void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception e) {
                    eventReporter.onCreativeImageCacheReadError(handler, false, e);
                }

                @Override
                public void onZeroCacheReadError(PromoCreativeImageHandler imageHandler) {
                    eventReporter.onCreativeImageZeroCacheReadError(handler, false);
                }

                @Override
                public void onCacheWriteError(PromoCreativeImageHandler imageHandler,
                                              int progress, Exception e) {
                    eventReporter.onCreativeImageCacheWriteError(handler, false, progress, e);
                }

                @Override
                public void onDownloadStart(PromoCreativeImageHandler imageHandler) {
                    eventReporter.onCreativeImageDownloadStart(handler, false);
                }

                @Override
                public void onDownloadError(PromoCreativeImageHandler imageHandler, Exception e) {
                    eventReporter.onCreativeImageDownloadError(handler, false, e);
                }

                @Override
                public void onPrepareStart(PromoCreativeImageHandler imageHandler) {
                    eventReporter.onCreativeImagePrepareStart(handler, false);
                }

                @Override
                public void onPrepareFinish(PromoCreativeImageHandler imageHandler,
                                            boolean isCancelled) {
                    eventReporter.onCreativeImagePrepareFinish(handler, false, !isCancelled);
                }
            });
        }
    }

    public void startPreparingHandlers(OnNewsPrepared callback) {
        // Spring's Assert.state throws IllegalStateException on a second call.
        Assert.state(!isStarted, "Already started");

        isStarted = true;
        this.newsPreparedCallback = callback;

        // False selects the not-yet-opened path, so the open-only strategies stop early.
        continuePreparingFirstHandlers(false);
    }

    /**
     * Neither checks isStarted nor stores a callback. It only prepares more handlers and fires a
     * callback still pending from startPreparingHandlers. The true flag lets ALL_ON_OPEN and
     * FIRST_THEN_OPEN go past what the closed path allows.
     */
    public void startPreparingHandlersForOpen() {
        continuePreparingFirstHandlers(true);
    }

    public void startPreparingHandlerForShow(NewsCreativeHandler singleHandler) {
        // Passing true for checkSingleHandler skips the concurrency cap, and the same flag reaches
        // canPrepare and prepareAsync.
        checkAndStartPreparingHandler(singleHandler, true, true);
    }

    protected void continuePreparingFirstHandlers(final boolean isForOpenNews) {
        // With NONE, or ALL_ON_OPEN before the news is opened, nothing is prepared and the pending
        // callback fires at once.
        if (!shouldPreloadCreatives(isForOpenNews)) {
            callDoneCallback();

            return;
        }

        final boolean areAllDone;
        boolean isFirstDone = true;

        // The done states are read under the same lock that callDoneCallback uses. The loop stops
        // at the first handler that is not done, so an unfinished handler at index 0 makes
        // isFirstDone false. An empty list leaves both flags true, and the callback fires below.
        synchronized (this) {
            boolean allDone = true;

            for (int i = 0; i < creativeHandlers.size(); i++) {
                final NewsCreativeHandler handler = creativeHandlers.get(i);

                if (i == 0) {
                    isFirstDone = handler.isDone();
                }

                if (!handler.isDone()) {
                    allDone = false;

                    break;
                }
            }

            areAllDone = allDone;
        }

        // With strategy FIRST and handlers [done, not done], the callback fires here and the
        // method returns. With FIRST_THEN_ALL the callback also fires, but execution continues and
        // the remaining handler is started.
        if (isFirstDone && isFirstDoneCreativeEnough()) {
            callDoneCallback();

            if (!shouldPreloadAllCreatives(isForOpenNews)) {
                return;
            }
        }

        // If the callback already fired above, this second call does nothing because it was
        // cleared.
        if (areAllDone) {
            callDoneCallback();

            return;
        }

        // Some handlers are still unfinished, so each one gets a chance to start, limited by the
        // cap.
        startPreparingFirstHandlers(isForOpenNews);
    }

    /**
     * Taking and nulling the callback under the lock makes sure that, of several handlers
     * finishing at once, only one invokes it. The call itself runs outside the lock.
     */
    protected void callDoneCallback() {
        final OnNewsPrepared doneCallback;

        synchronized (this) {
            doneCallback = newsPreparedCallback;
            newsPreparedCallback = null;
        }

        if (doneCallback != null) {
            doneCallback.onPreparerDone();
        }
    }

    /**
     * Every handler is passed in, including finished ones; canPrepare and the cap decide which of
     * them actually start.
     */
    protected void startPreparingFirstHandlers(final boolean isForOpenNews) {
        for (int i = 0; i < creativeHandlers.size(); i++) {
            final NewsCreativeHandler handler = creativeHandlers.get(i);

            checkAndStartPreparingHandler(handler, isForOpenNews, false);
        }
    }

    protected boolean checkAndStartPreparingHandler(NewsCreativeHandler handler,
                                                    final boolean isForOpenNews,
                                                    boolean checkSingleHandler) {
        // A snapshot; the count changes only when the feedback callbacks run.
        final int count = preparingHandlerCount.get();

        Logger.verbose(TAG, String.format("Checking handler %s (preparing=%d, max=%d): %s", handler,
                count, getNewsData().getMaxConcurrentPrepare(),
                handler.getCreativeData().getId()));

        // With a maximum of 2 and a count of 2, the loop path returns false, while a single show
        // request still goes through.
        if (!checkSingleHandler && count >= newsData.getMaxConcurrentPrepare()) {
            return false;
        } else if (!handler.canPrepare(checkSingleHandler)) {
            return false;
        }

        Logger.verbose(TAG, "Trying handler: '%s'", handler.getCreativeData().getId());

        // Each outcome routes to a method below that adjusts preparingHandlerCount.
        handler.prepareAsync(new TaskFeedback() {
            @Override
            public void onStart() {
                onHandlerPreparingStart(handler, isForOpenNews);
            }

            @Override
            public void onCancel() {
                onHandlerPreparingCancel(handler, isForOpenNews);
            }

            @Override
            public void onFinish(Object result) {
                onHandlerPreparingFinish(handler, isForOpenNews);
            }

            @Override
            public void onError(Exception e) {
                onHandlerPreparingError(e, handler, isForOpenNews);
            }
        }, checkSingleHandler);

        // True means prepareAsync was called, not that preparation succeeded.
        return true;
    }

    protected void onHandlerPreparingStart(
            NewsCreativeHandler handler, boolean isForOpenNews) {
        // The count rises only when the task reports its start, not when prepareAsync is called.
        preparingHandlerCount.incrementAndGet();

        Logger.debug(TAG, "Started handler: '%s' --- '%s' --- '%s'",
                handler.getCreativeData().getId(), isForOpenNews, handler);
    }

    protected void onHandlerPreparingCancel(
            NewsCreativeHandler handler, boolean isForOpenNews) {
        Logger.debug(TAG, "Canceled handler: '%s' --- '%s' --- '%s'",
                handler.getCreativeData().getId(), isForOpenNews, handler);

        // Lowering the count first frees a slot, so re-running the check can start the next
        // handler or fire the pending callback.
        preparingHandlerCount.decrementAndGet();
        continuePreparingFirstHandlers(isForOpenNews);
    }

    protected void onHandlerPreparingFinish(
            NewsCreativeHandler handler, boolean isForOpenNews) {
        Logger.debug(TAG, "Finished handler: '%s' --- '%s' --- '%s'",
                handler.getCreativeData().getId(), isForOpenNews, handler);

        // Same sequence as a cancel: free the slot, then check again whether more work or the
        // callback is due.
        preparingHandlerCount.decrementAndGet();
        continuePreparingFirstHandlers(isForOpenNews);
    }

    protected void onHandlerPreparingError(Exception error,
                                           NewsCreativeHandler handler, boolean isForOpenNews) {
        Logger.warning(TAG, "Error handler: '%s' --- '%s' --- '%s'",
                new Object[]{handler.getCreativeData().getId(), isForOpenNews, handler, error});

        // An error also frees the slot and continues the chain, so one failed creative does not
        // stall the others.
        preparingHandlerCount.decrementAndGet();
        continuePreparingFirstHandlers(isForOpenNews);
    }

    /**
     * Only ALL requires every handler to be done before the callback fires.
     */
    protected boolean isFirstDoneCreativeEnough() {
        return newsData.getPrecacheStrategy() != NewsPrecacheStrategy.ALL;
    }

    /**
     * Whether any preparation happens at all: never for NONE, only when opened for ALL_ON_OPEN,
     * and always for the other strategies.
     */
    protected boolean shouldPreloadCreatives(final boolean isForOpenNews) {
        final boolean is;

        switch (newsData.getPrecacheStrategy()) {
            case NONE:
                is = false;

                break;
            case ALL_ON_OPEN:
                is = isForOpenNews;

                break;
            case FIRST:
            case FIRST_THEN_OPEN:
            case FIRST_THEN_ALL:
            case ALL:
                is = true;

                break;
            default:
                // Reached only by a strategy value added without updating this switch.
                throw new IllegalArgumentException("Unknown NewsData.PrecacheStrategy: "
                        + newsData.getPrecacheStrategy());
        }

        return is;
    }

    /**
     * Whether to go beyond the first creative: never for NONE and FIRST, only when opened for
     * ALL_ON_OPEN and FIRST_THEN_OPEN, and always for FIRST_THEN_ALL and ALL.
     */
    protected boolean shouldPreloadAllCreatives(final boolean isForOpenNews) {
        final boolean is;

        switch (newsData.getPrecacheStrategy()) {
            case NONE:
            case FIRST:
                is = false;

                break;
            case ALL_ON_OPEN:
            case FIRST_THEN_OPEN:
                is = isForOpenNews;

                break;
            case FIRST_THEN_ALL:
            case ALL:
                is = true;

                break;
            default:
                throw new IllegalArgumentException("Unknown NewsData.PrecacheStrategy: "
                        + newsData.getPrecacheStrategy());
        }

        return is;
    }

    /**
     * Returns the field itself, so callers see the list that init filled.
     */
    public List<NewsCreativeHandler> getCreativeHandlers() {
        return creativeHandlers;
    }

    public NewsData getNewsData() {
        return newsData;
    }

    public void setNewsData(NewsData newsData) {
        this.newsData = newsData;
    }

    public void setEventReporter(NewsEventReporter eventReporter) {
        this.eventReporter = eventReporter;
    }

    public void setImageHandlerPool(PromoCreativeImageHandlerPool imageHandlerPool) {
        this.imageHandlerPool = imageHandlerPool;
    }

    public void setCacheDirPath(String cacheDirPath) {
        this.cacheDirPath = cacheDirPath;
    }
}
