package com.ixtenix.promo.news.creative.image;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes the image handlers of the news creatives and runs their downloads on background threads.
 */
public class PromoCreativeImageHandlerPool {

    /**
     * Cached pool: a new thread when none is idle, so the number of downloads at once has no
     * bound.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Returns null for a creative without this image.
     */
    public PromoCreativeImageHandler createImageHandler(String url, String cacheDirPath) {
        return url == null ? null : new PromoCreativeImageHandler(url, cacheDirPath);
    }

    /**
     * Tasks may run at once and finish in any order.
     */
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
