/*
 * Progress and error callbacks for preparing a creative's files: a failed or empty cache read, a
 * failed cache write with its progress, a download start or failure, and the start and end of each
 * handler's preparation, including whether it was cancelled.
 */
package com.ixtenix.promo.news;

import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;

public interface OnNewsPreparer {

    void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception e);

    void onZeroCacheReadError(PromoCreativeImageHandler imageHandler);

    void onCacheWriteError(PromoCreativeImageHandler imageHandler, int progress, Exception e);

    void onDownloadStart(PromoCreativeImageHandler imageHandler);

    void onDownloadError(PromoCreativeImageHandler imageHandler, Exception e);

    void onPrepareStart(PromoCreativeImageHandler imageHandler);

    void onPrepareFinish(PromoCreativeImageHandler imageHandler, boolean isCancelled);
}
