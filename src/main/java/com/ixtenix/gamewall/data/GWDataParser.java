/*
 * Builds or updates a GWData from server JSON. Each entry point reuses the GWData it is given, or
 * creates one when given null. It then replaces only the lists it parses and leaves the others as
 * they were. parseData fills apps and offers from "pc" and then "gWC". parseMiniGame fills the
 * mini games and parseAds the ads. After apps and offers are parsed, install flags are refreshed
 * before installed offers are moved into the apps.
 */
package com.ixtenix.gamewall.data;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.gamewall.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GWDataParser {

    private static final String TAG = "GWDataParser";

    private static final String KEY_PC = "pc";
    private static final String KEY_PC_GWC = "gWC";

    public GWDataParser() {
    }

    public GWData parseData(GWData gwData, JSONObject object, Context context) {
        GWData gwDataResult;

        if (gwData == null) {
            gwDataResult = new GWData();
        } else {
            gwDataResult = gwData;
        }

        // A missing "pc" or "gWC" is only logged, and the GWData comes back with its app and offer
        // lists unchanged.
        if (object.optJSONObject(KEY_PC) != null) {
            JSONObject pc = object.optJSONObject(KEY_PC);

            if (pc.optJSONObject(KEY_PC_GWC) != null) {
                JSONObject gwc = pc.optJSONObject(KEY_PC_GWC);

                // Both parsers read the same "gWC" object, apps from "a" and offers from "o". A
                // failed parse stores null, and the GWData methods check for null before walking a
                // list.
                gwDataResult.setGwAppDataList(new GWAppDataParser().parseData(gwc, context));
                gwDataResult.setGwOfferDataList(new GWOfferDataParser().parseData(gwc, context));

                gwDataResult.checkItemsState(context);
                gwDataResult.syncOffersAndApps();
            } else {
                Logger.debug(TAG, "Grid is missing game wall configuration");
            }
        } else {
            Logger.debug(TAG, "Grid is missing promo configuration");
        }

        return gwDataResult;
    }

    public GWData parseMiniGame(GWData gwData, JSONArray miniGamesArray, Activity activity) {
        GWData gwDataResult;
        List<GWMiniGame> gwMiniGamesList;

        if (gwData == null) {
            gwDataResult = new GWData();
        } else {
            gwDataResult = gwData;
        }

        gwMiniGamesList = new ArrayList<>();

        for (int i = 0; i < miniGamesArray.length(); i++) {
            JSONObject miniGameObject = miniGamesArray.optJSONObject(i);
            GWMiniGame miniGame = new GWMiniGame();

            // The same "id" value is used as both id and app id, and it is also the key passed to
            // the icon resource lookup.
            miniGame.setId(miniGameObject.optString("id"));
            miniGame.setAppId(miniGameObject.optString("id"));
            miniGame.setName(miniGameObject.optString("name"));
            miniGame.setIcon(CommonUtils.getDrawableFromActivityResource(miniGame.getId(), activity));

            // Only "vault" entries get timing and key fields; other entries keep their defaults.
            // Each vault entry also overwrites the GWData's active mini game, so with several
            // vaults the last one wins.
            if ("vault".equals(miniGameObject.optString("type", ""))) {
                int mgTime = miniGameObject.optInt("remainingTime", 0);
                String activeMiniGame = miniGameObject.optString("activeMiniGame", "");
                boolean opened = miniGameObject.optBoolean("opened", false);
                int requiredKey = miniGameObject.optInt("requiredKey", 0);
                int currentKey = miniGameObject.optInt("currentKey", 0);
                // Records when this entry was parsed, next to the remaining time read from the
                // same JSON.
                long timeStamp = System.currentTimeMillis();

                gwDataResult.setActiveMiniGame(activeMiniGame);

                miniGame.setRemainingTime(mgTime);
                miniGame.setActiveMiniGame(activeMiniGame);
                miniGame.setOpened(opened);
                miniGame.setRequiredKey(requiredKey);
                miniGame.setCurrentKey(currentKey);
                miniGame.setTimeStamp(timeStamp);
                miniGame.setVault(true);
            }

            gwMiniGamesList.add(miniGame);
        }

        // The mini game list is replaced wholesale, not merged with the previous one.
        gwDataResult.setGwMiniGamesList(gwMiniGamesList);

        return gwDataResult;
    }

    public GWData parseAds(GWData gwData, JSONArray adsArray, Activity activity) {
        GWData gwDataResult;

        if (gwData == null) {
            gwDataResult = new GWData();
        } else {
            gwDataResult = gwData;
        }

        gwDataResult.setGwAdsList(new GWAdDataParser().parseData(adsArray, activity));

        return gwDataResult;
    }

}
