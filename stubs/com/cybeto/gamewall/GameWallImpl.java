package com.cybeto.gamewall;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.cybeto.gamewall.dialogs.DialogFreeReward;
import com.cybeto.gamewall.dialogs.ExternalOfferDialog;
import com.cybeto.gamewall.enums.BannerNotificationPosition;
import com.cybeto.gamewall.interfaces.Bee7ExternalOffer;
import com.cybeto.gamewall.interfaces.Bee7GameWallManager;
import com.cybeto.gamewall.interfaces.Bee7GameWallViewsInterface;
import com.cybeto.gamewall.interfaces.Bee7InnerApp;
import com.cybeto.gamewall.interfaces.OnRewardIconListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.OnOfferListener;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Bee7 game wall. Its offers, configuration, banner notifications and claims come
 * from Bee7's servers, which cannot be had: it reports itself unavailable and has no offers of its
 * own. What it holds locally it does show: a free reward in DialogFreeReward, an external offer in
 * ExternalOfferDialog.
 */
public class GameWallImpl {

    private static final String TAG = "GameWallImpl";

    public interface ExternalOffersRefreshCallback {
        void refreshOffers(int position, String offerId);
    }

    private final Activity activity;
    private final Bee7GameWallManager manager;
    private final String apiKey;
    private final String testVendorId;
    private List<AppOffer> miniGames;
    private List<AppOffer> externalOffers;
    private ExternalOfferDialog externalOfferDialog;
    private String promoConfiguration;
    private Bee7GameWallViewsInterface viewsInterface;
    private OnOfferListener onOfferListener;
    private ExternalOffersRefreshCallback externalOffersRefresh;
    private OnRewardIconListener rewardListener;
    private Publisher.AppOffersType appOffersType = Publisher.AppOffersType.ANY;
    private boolean ageGate;
    private int yearOfBirth = -1;
    private int gender;
    private String testVariant;
    private String storeId;
    private String customNotifications;
    private boolean notificationShowing;
    private boolean lowCurrency;
    private boolean remindersSound = true;

    public GameWallImpl(Activity activity, Bee7GameWallManager manager, List<AppOffer> miniGames) {
        this(activity, manager, null, null, miniGames);
    }

    public GameWallImpl(Activity activity, final Bee7GameWallManager manager, String apiKey, String testVendorId,
                        List<AppOffer> miniGames) {
        this.activity = activity;
        this.manager = manager;
        this.apiKey = apiKey;
        this.testVendorId = testVendorId;
        this.miniGames = miniGames;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                manager.onAvailableChange(false);
            }
        });
    }

    public void updatePromoConfiguration(String promoConfiguration) {
        this.promoConfiguration = promoConfiguration;
    }

    public void setBee7GameWallViewsInterface(Bee7GameWallViewsInterface viewsInterface) {
        this.viewsInterface = viewsInterface;
    }

    public void checkForClaimData(Intent intent) {
        Logger.debug(TAG, "No claim data without the Bee7 server");
    }

    public void onGameWallButtonImpression() {
        Logger.debug(TAG, "Game wall button impression");
    }

    public Bitmap getAppOfferIcon(String url) {
        return null;
    }

    public Bitmap getAppOfferIcon(Reward reward) {
        return null;
    }

    public void setAgeGate(boolean ageGate) {
        this.ageGate = ageGate;
    }

    public void setAgeGate(boolean ageGate, int yearOfBirth) {
        this.ageGate = ageGate;
        this.yearOfBirth = yearOfBirth;
    }

    public void setUserGender(int gender) {
        this.gender = gender;
    }

    public void setTestVariant(String testVariant) {
        this.testVariant = testVariant;
    }

    public void show(Activity activity) {
        showExternalOffer();
    }

    public void show(Dialog dialog) {
        showExternalOffer();
    }

    private void showExternalOffer() {
        if (externalOffers == null || externalOffers.isEmpty() || !(externalOffers.get(0) instanceof Bee7ExternalOffer)) {
            Logger.debug(TAG, "Nothing to show without the Bee7 server");
            return;
        }
        externalOfferDialog = new ExternalOfferDialog(activity);
        externalOfferDialog.setup((Bee7ExternalOffer) externalOffers.get(0));
        externalOfferDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                externalOfferDialog = null;
                manager.onVisibleChange(false, true);
            }
        });
        externalOfferDialog.show();
        manager.onVisibleChange(true, true);
    }

    public void hide() {
        if (externalOfferDialog != null) {
            externalOfferDialog.hide(true);
        }
    }

    public boolean onBackPressed() {
        if (externalOfferDialog != null) {
            externalOfferDialog.onBackPressed();
            return true;
        }
        return false;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        hide();
    }

    public boolean startingMinigame() {
        return false;
    }

    public void requestAppOffersOfType(Publisher.AppOffersType appOffersType) {
        this.appOffersType = appOffersType;
    }

    public void toggleNotificationShowing(boolean showing) {
        this.notificationShowing = showing;
    }

    public void setVirtualCurrencyState(boolean lowCurrency) {
        this.lowCurrency = lowCurrency;
    }

    public Reward showBannerNotification(View parent, BannerNotificationPosition position) {
        return null;
    }

    public void closeBannerNotification() {
    }

    public boolean canShowReward(Reward reward, Activity activity) {
        return false;
    }

    public void showReward(Reward reward, Activity activity) {
        new DialogFreeReward(activity).show(String.valueOf(reward.getVirtualCurrencyAmount()), null);
    }

    public void hideMinigameLoadingDialog() {
    }

    public void showDebugTools() {
        Logger.debug(TAG, "No debug tools in the stand-in (API key {0}, test vendor {1})", apiKey, testVendorId);
    }

    public void updateCustomNotifications(String customNotifications) {
        this.customNotifications = customNotifications;
    }

    public void toggleRemindersSound(boolean enabled) {
        this.remindersSound = enabled;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setOnOfferListener(OnOfferListener onOfferListener) {
        this.onOfferListener = onOfferListener;
    }

    public void setExternalOffersRefresh(ExternalOffersRefreshCallback externalOffersRefresh) {
        this.externalOffersRefresh = externalOffersRefresh;
    }

    public void setRewardListener(OnRewardIconListener rewardListener) {
        this.rewardListener = rewardListener;
    }

    public Reward showFreeReward(Bee7InnerApp innerApp) {
        JSONObject json = new JSONObject();
        try {
            json.put("virtualCurrencyAmount", innerApp.getAmount());
            json.put("videoReward", !innerApp.isFree());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Reward reward = new Reward(json.toString());
        new DialogFreeReward(activity).show(String.valueOf(reward.getVirtualCurrencyAmount()), null);
        return reward;
    }

    public void updateMiniGames(List<AppOffer> miniGames) {
        this.miniGames = miniGames;
    }

    public void updateExternalOffers(List<AppOffer> externalOffers) {
        this.externalOffers = externalOffers == null ? null : new ArrayList<>(externalOffers);
    }

    public void externalOfferWillClose() {
        hide();
    }
}
