/*
 * Holds what the game wall shows: installed apps, offers, mini games, ads, a native ad id and the
 * id of the active mini game. Parsers fill the lists through the setters. checkItemsState then
 * refreshes install state against the device, and syncOffersAndApps moves offers flagged installed
 * into the app list. The move reads the flags the check sets, so the check comes first. Callers
 * may set any list to null, so each method that walks a list checks for null first.
 */
package com.ixtenix.gamewall.data;

import android.content.Context;

import com.ixtenix.gamewall.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class GWData {

    private List<GWAppData> gwAppDataList;
    private List<GWOfferData> gwOfferDataList;
    private List<GWMiniGame> gwMiniGamesList;
    private List<GWAdData> gwAdsList;
    private String nativeAdId;
    private String activeMiniGame;

    public GWData() {
        gwAppDataList = new ArrayList<>();
        gwOfferDataList = new ArrayList<>();
        gwMiniGamesList = new ArrayList<>();
        gwAdsList = new ArrayList<>();
    }

    /**
     * Returns true as soon as any list has an entry, checking mini games first. With every list
     * empty or null, a non-null native ad id alone still counts as data.
     */
    public boolean isDataAvailable() {
        if (gwMiniGamesList != null && gwMiniGamesList.size() > 0) {
            return true;
        } else if (gwOfferDataList != null && gwOfferDataList.size() > 0) {
            return true;
        } else if (gwAppDataList != null && gwAppDataList.size() > 0) {
            return true;
        } else if (gwAdsList != null && gwAdsList.size() > 0) {
            return true;
        } else return nativeAdId != null;
    }

    /*
    Getters and Setters
     */
    public List<GWAppData> getGwAppDataList() {
        return gwAppDataList;
    }

    public void setGwAppDataList(List<GWAppData> gwAppDataList) {
        this.gwAppDataList = gwAppDataList;
    }

    public List<GWOfferData> getGwOfferDataList() {
        return gwOfferDataList;
    }

    public void setGwOfferDataList(List<GWOfferData> gwOfferDataList) {
        this.gwOfferDataList = gwOfferDataList;
    }

    public List<GWMiniGame> getGwMiniGamesList() {
        return gwMiniGamesList;
    }

    public void setGwMiniGamesList(List<GWMiniGame> gwMiniGamesList) {
        this.gwMiniGamesList = gwMiniGamesList;
    }

    public List<GWAdData> getGwAdsList() {
        return gwAdsList;
    }

    public void setGwAdsList(List<GWAdData> gwAdsList) {
        this.gwAdsList = gwAdsList;
    }

    public String getNativeAdId() {
        return nativeAdId;
    }

    public void setNativeAdId(String nativeAdId) {
        this.nativeAdId = nativeAdId;
    }

    /**
     * Moves offers flagged installed out of the offer list and adds a new GWAppData for each one.
     * Only app id, name and icon URL are copied; other fields keep their defaults. Example: offers
     * [A installed, B not] leave offers [B] and add A to the apps.
     */
    public void syncOffersAndApps() {
        List<GWOfferData> offerAppsList = new ArrayList<>(1);
        if (gwOfferDataList != null && !gwOfferDataList.isEmpty()) {
            for (GWOfferData offerData : gwOfferDataList) {
                if (offerData.isInstalled()) {
                    offerAppsList.add(offerData);
                }
            }
            gwOfferDataList.removeAll(offerAppsList);
        }

        // With a null app list a new one takes the installed offers.
        if (!offerAppsList.isEmpty()) {
            if (gwAppDataList == null) {
                gwAppDataList = new ArrayList<>();
            }
            for (GWOfferData offer : offerAppsList) {
                GWAppData item = new GWAppData();
                item.setAppId(offer.getAppId());
                item.setName(offer.getName());
                item.setIconUrl(offer.getIconUrl());
                gwAppDataList.add(item);
            }
        }
    }

    /**
     * Offer flags are set both ways, so an offer whose app was uninstalled shows as not installed
     * again. Apps that are no longer installed are marked, removed and returned so the caller can
     * react. A null app list gives an empty result.
     */
    public List<GWAppData> checkItemsState(Context context) {
        if (gwOfferDataList != null && !gwOfferDataList.isEmpty()) {
            for (GWOfferData offerData : gwOfferDataList) {
                if (CommonUtils.isAppInstalled(context, offerData.getAppId())) {
                    offerData.setInstalled(true);
                } else {
                    offerData.setInstalled(false);
                }
            }
        }

        // Removal waits until after the loop, because removing inside the for-each would throw
        // ConcurrentModificationException.
        List<GWAppData> removedApps = new ArrayList<>(1);
        if (gwAppDataList != null) {
            for (GWAppData appsData : gwAppDataList) {
                if (!CommonUtils.isAppInstalled(context, appsData.getAppId())) {
                    appsData.setInstalled(false);
                    removedApps.add(appsData);
                }
            }
            gwAppDataList.removeAll(removedApps);
        }
        return removedApps;
    }

    public String getActiveMiniGame() {
        return activeMiniGame;
    }

    public void setActiveMiniGame(String activeMiniGame) {
        this.activeMiniGame = activeMiniGame;
    }
}
