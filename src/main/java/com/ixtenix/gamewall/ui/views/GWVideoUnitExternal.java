/*
 * Inflates the native-ad layout and hands its views and the autoplay setting to the host through
 * GameWallInterface. It builds a GWExternalData for event reporting only when the host says it
 * filled the views.
 */
package com.ixtenix.gamewall.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.gamewall.GameWallInterface;
import com.ixtenix.gamewall.R;
import com.ixtenix.gamewall.configuration.GWConfiguration;
import com.ixtenix.gamewall.data.GWExternalData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video unit's native ad: the ads fill its views. A unit the ads could not fill stays hidden
 * and has no data.
 */
public class GWVideoUnitExternal extends FrameLayout {

    private static final String TAG = GWVideoUnitExternal.class.getSimpleName();

    private GWExternalData gwExternalData;

    public GWVideoUnitExternal(Context context, String nativeAd, GWConfiguration gwConfiguration,
                               GameWallInterface gameWallInterface) {
        super(context);
        inflate(context, R.layout.gw_video_unit_external, this);
        // The ad label shows only when the configuration asks for it.
        findViewById(R.id.textview_native_ad_label).setVisibility(gwConfiguration.isVideoAdAddLabel() ? VISIBLE : GONE);

        // The host receives the layout's views under these key names.
        Map<String, View> views = new HashMap<>();
        views.put("container", findViewById(R.id.linear_native_ad));
        views.put("media", findViewById(R.id.frame_native_ad_media));
        views.put("icon", findViewById(R.id.imageview_native_ad_icon));
        views.put("title", findViewById(R.id.textview_native_ad_title));
        views.put("text", findViewById(R.id.textview_native_ad_text));
        views.put("cta", findViewById(R.id.button_native_ad_cta));
        Map<String, Object> assets = new HashMap<>();
        assets.put("autoPlay", gwConfiguration.isVideoAutoPlay());

        // The host's boolean decides the outcome: true builds the data, false hides the unit.
        if (gameWallInterface.showNativeAdInViews(views, assets)) {
            JSONObject info = new JSONObject();
            // A native ad string that is not JSON leaves an empty object, so both fields below
            // come out null instead of failing.
            try {
                info = new JSONObject(nativeAd);
            } catch (JSONException e) {
                Logger.debug(TAG, "Native ad info is not JSON: %s", nativeAd);
            }
            gwExternalData = new GWExternalData();
            // The "placement" value becomes the app id and "provider" becomes the description. A
            // missing key gives null.
            gwExternalData.setAppId(info.optString("placement", null));
            gwExternalData.setDescription(info.optString("provider", null));
            gwExternalData.setUnitTypeStr("native");
        } else {
            setVisibility(GONE);
        }
    }

    public GWExternalData getGwExternalData() {
        return gwExternalData;
    }
}
