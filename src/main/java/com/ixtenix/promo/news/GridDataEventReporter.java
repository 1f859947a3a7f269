/*
 * Receives how the proxy judged each loaded grid, and a notice of an app update.
 */
package com.ixtenix.promo.news;

import java.util.Date;

public interface GridDataEventReporter {

    void onAppUpdate(String appVersion);

    void onMissingDataTimestampError();

    void onOlderDataError(Date lastDataTime);

    void onDataOk(boolean isFreshData);
}
