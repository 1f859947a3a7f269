/*
 * Base for one ad network's fetch and show of one ad type, which the ads manager matches to the
 * grid by ad type and grid name. The manager first sets the listener, then the grid's parameters
 * through setGridParams, then calls setup, and later fetch and show. Subclasses report results
 * through the protected onAd* methods, which forward them to the listener. The parameters stay
 * empty until the grid sets them.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.Map;

/**
 * One ad network's way to fetch and show one type of ad. The grid names the adapter (gridName)
 * and gives its parameters; the adapter reports what happens through the onAd* methods to the
 * listener the ads manager sets.
 */
public abstract class BaseAdapter<T extends BaseAdapter.GridParams> {

    private static final String TAG = Logger.createTag(BaseAdapter.class);

    /**
     * Every outcome arrives with the adapter itself, so one listener can serve all adapters and
     * sort them by type.
     */
    public interface Listener {
        void onAdLoaded(BaseAdapter<?> adapter);

        void onAdLoadFailed(BaseAdapter<?> adapter, O7LoadStatus status);

        void onAdShown(BaseAdapter<?> adapter);

        void onAdClosed(BaseAdapter<?> adapter, boolean rewarded);

        void onAdClicked(BaseAdapter<?> adapter);
    }

    /**
     * The adapter's parameters from the grid, read into the subclass's public fields.
     */
    public abstract static class GridParams {
        /**
         * toString returns this text, so logs such as setup's show the parameters.
         */
        protected abstract String getParams();

        @Override
        public String toString() {
            return getParams();
        }
    }

    private final String gridName;
    private final O7AdType adType;
    private T gridParams;
    private Listener listener;

    public BaseAdapter(Context context, String gridName, O7AdType adType) {
        this.gridName = gridName;
        this.adType = adType;
    }

    public String getGridName() {
        return gridName;
    }

    public O7AdType getAdType() {
        return adType;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The map is turned into JSON text and back into the subclass's own GridParams type, which is
     * taken from a fresh newGridParams() instance. If the conversion throws, the earlier
     * parameters stay.
     */
    @SuppressWarnings("unchecked")
    public void setGridParams(Map<String, Object> params) throws IOException {
        gridParams = Util.JSONStringToObj(Util.ObjToJSONString(params), (Class<T>) newGridParams().getClass());
    }

    protected abstract T newGridParams();

    /**
     * Empty parameters until the grid gives some.
     */
    protected T getGridParams() {
        // The empty parameters are made once, on first use, and kept, so later callers get the
        // same instance until setGridParams replaces it.
        if (gridParams == null) {
            gridParams = newGridParams();
        }
        return gridParams;
    }

    public void setup(Activity activity) {
        Logger.debug(TAG, "setup %s %s: %s", adType, gridName, getGridParams());
    }

    public abstract void fetch(Activity activity);

    public abstract void show(Activity activity);

    public abstract String getPlacementId();

    /**
     * Each onAd* method does nothing while no listener is set.
     */
    protected void onAdLoadSuccess() {
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    protected void onAdLoadFailed(O7LoadStatus status) {
        if (listener != null) {
            listener.onAdLoadFailed(this, status);
        }
    }

    protected void onAdShowSuccess() {
        if (listener != null) {
            listener.onAdShown(this);
        }
    }

    protected void onAdClosed(boolean rewarded) {
        if (listener != null) {
            listener.onAdClosed(this, rewarded);
        }
    }

    protected void onAdClicked() {
        if (listener != null) {
            listener.onAdClicked(this);
        }
    }

    @Override
    public String toString() {
        // For example, BANNER with grid name x gives "BANNER:x".
        return adType + ":" + gridName;
    }
}
