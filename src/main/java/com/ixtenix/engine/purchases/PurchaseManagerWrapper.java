/*
 * Connects the engine's store calls to a platform PurchaseManager and reports billing results back
 * as JSON messages to "NativeInterface". The constructor subscribes to six EventBus ids, and
 * onEvent routes each id to a handler. The manager is created lazily in lateInit, which
 * startLoadingStoreData triggers on the UI thread. Events with id -1 and subscription cancels that
 * come before then are buffered and flushed in lateInit. startLoadingStoreData also fills iapIds,
 * which onStoreDataLoad later walks once billing becomes available. A failed purchase verification
 * is kept as a flag in the "prefs" SharedPreferences.
 */
package com.ixtenix.engine.purchases;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixtenix.engine.EngineCallback;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.engine.EventPair;
import com.ixtenix.engine.R;
import com.ixtenix.engine.social.Facebook;
import com.ixtenix.engine.store.settings.BaseStoreSettings;
import com.ixtenix.funnetworks.FunNetworks;
import com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.billing.PricePair;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.billing.PurchaseUtil;
import com.ixtenix.talkingfriends.billing.VerificationData;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class PurchaseManagerWrapper implements EventListener {

    private static final String TAG = "PurchaseManagerWrapper";
    private PurchaseManager purchaseManager;
    private String[] iapIds;
    /**
     * Buffered events keep their arrival order, and duplicates, as EventPair equality defines
     * them, are stored once.
     */
    private LinkedHashSet<EventPair> preSetupEvents = new LinkedHashSet<>();
    /**
     * Cancel requests received before the manager exists are collected here.
     */
    private LinkedList<String> lateCancelSubscriptions = new LinkedList<>();

    protected EngineHelper activity;

    /**
     * The Activity must be an EngineHelper, or this cast throws ClassCastException.
     */
    public PurchaseManagerWrapper(Activity act) {
        this.activity = (EngineHelper) act;
        // onEvent has a case for each of these six ids.
        EventBus.getInstance().addListener(-200, this);
        EventBus.getInstance().addListener(-202, this);
        EventBus.getInstance().addListener(-203, this);
        EventBus.getInstance().addListener(-204, this);
        EventBus.getInstance().addListener(-208, this);
        EventBus.getInstance().addListener(-1, this);
    }

    public void lateInit() {
        // The manager comes from the current store settings, and a second call replaces it.
        purchaseManager = getSettings().getPurchaseManager(activity);
        // Buffered events are replayed in order only for the store named "amazon", whose manager
        // is cast to EventListener. For any other store they are discarded.
        if (purchaseManager.getStoreName().equals("amazon")) {
            for (EventPair pair : preSetupEvents) {
                ((EventListener) purchaseManager).onEvent(pair.eventId, pair.data);
            }
            preSetupEvents.clear();
        } else {
            preSetupEvents.clear();
        }

        // Deferred cancels go out in one batch and are then cleared, so a later lateInit does not
        // send them again.
        if (!lateCancelSubscriptions.isEmpty()) {
            purchaseManager.cancelSubscriptions(lateCancelSubscriptions);
            lateCancelSubscriptions.clear();
        }
    }

    public BaseStoreSettings getSettings() {
        return activity.getSettings();
    }

    public PricePair getPricePair(String id) {
        return purchaseManager.getPricePair(id);
    }

    public void checkBillingSupported(List<String> itemIds) {
        purchaseManager.checkBillingSupported(itemIds);
    }

    public void consumeDebug(){
        purchaseManager.consumeDebug();
    }

    @Override
    public void onEvent(int action, Object data) {
        switch (action) {
            // purchase state changed
            case -202:
                // A state change that arrives before lateInit fails here with a
                // NullPointerException carrying this message.
                Preconditions.checkNotNull(purchaseManager, "BILLING_PURCHASE_STATE_CHANGE purchaseManager null");
                PurchaseStateChangeData stateChangeData = (PurchaseStateChangeData) data;

                // Only PURCHASED, CANCELED and ERROR produce a callback, and other states fall
                // through silently.
                switch (stateChangeData.getPurchaseState()) {
                    case PURCHASED:
                        onBuyComplete(stateChangeData.getItemId(), stateChangeData.getOrderId(), stateChangeData.getPurchaseToken(), stateChangeData.getDeveloperPayload());
                        break;
                    case CANCELED:
                        onBuyFail(stateChangeData.getItemId(), true);
                        break;
                    case ERROR:
                        onBuyFail(stateChangeData.getItemId(), false);
                        // Only an error shows the dialog, while a user cancel fails silently.
                        Util.showDialog(activity, 0, R.string.transaction_cannot_be_completed);
                        break;
                    default:
                        break;
                }

                // The flag is refreshed after every state change, whatever the outcome.
                FunNetworks.setIapu(activity.isVcaAccountTotalPurchasedSet());
                break;
            // billing became available
            case -200:
                Preconditions.checkNotNull(purchaseManager, "BILLING_BECOMES_AVAILABLE purchaseManager BILLING_BECOMES_AVAILABLE");
                // The payload is taken as the list of active subscription ids.
                onStoreDataLoad((List<String>) data);
                break;
            // purchase verification received
            case -208:
                VerificationData verificationData = (VerificationData) data;
                onBuyVerificationReceived(verificationData);
                break;
            // queued until the purchase manager exists
            case -1:
                // Events are buffered only while no manager exists, and once it does they are
                // ignored here.
                if (purchaseManager == null) {
                    preSetupEvents.add(new EventPair(action, data));
                }
                break;

            // purchase verification result
            case -203:
                // The Boolean payload is unboxed, and only false sets the flag. True never clears
                // it, so once set the flag stays set, and the write is skipped when the flag is
                // already true.
                if (!((boolean)data)) {
                    SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    if (prefs.getBoolean("verifyIapFailed", false) == false){
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("verifyIapFailed", true);
                        edit.apply();
                    }
                }
                break;
            // purchase made, reported to AppsFlyer
            case -204:
                // Only items with a known PricePair are reported, with amount, id and currency.
                PricePair pricePair = purchaseManager.getPricePair((String) data);
                if (pricePair != null) {
                    Map<String, Object> eventValue = new HashMap<>();
                    eventValue.put("af_revenue", pricePair.getAmount());
                    eventValue.put("af_content_id", data);
                    eventValue.put("af_currency", pricePair.getCurrency());
                    AppsFlyerLib.getInstance().trackEvent(activity.getApplicationContext(), "af_purchase", eventValue);
                }
                break;
            default:
                // Any other id makes this throw.
                throw new IllegalStateException("Unhandeled action: " + action);
        }
    }

    /**
     * Reads the flag written in the -203 case.
     */
    public static boolean isVerifyIapFailed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("verifyIapFailed", false);
    }

    protected Facebook getFacebook() {
        return activity.getFacebook();
    }


    private void onBuyComplete(String id, String transactionId, String token, String developerPayload) {
        PurchaseUtil.hideProgressBar(activity);

        // The receipt is serialized into a string property. For id "coins", transaction "T1" and
        // token "k", receiptData holds the text
        // {"orderId":"T1","packageName":...,"productId":"coins","token":"k"}, and price and
        // currencyId are added only when a PricePair exists.
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("transactionId", transactionId);
        data.addProperty("developerPayload", developerPayload);
        JsonObject receiptData = new JsonObject();
        receiptData.addProperty("orderId", transactionId);
        receiptData.addProperty("packageName", activity.getPackageName());
        receiptData.addProperty("productId", id);
        if (token != null) {
            receiptData.addProperty("token", token);
        }

        data.addProperty("receiptData", receiptData.toString());
        PricePair pricePair = purchaseManager.getPricePair(id);
        if (pricePair != null) {
            data.addProperty("price", pricePair.getAmount());
            data.addProperty("currencyId", pricePair.getCurrency());
        }

        EngineHelper.sendMessage("NativeInterface", "_OnBuyComplete", data.toString());
    }


    private void onBuyFail(String id, boolean isCanceled) {
        PurchaseUtil.hideProgressBar(activity);

        JsonObject data = new JsonObject();
        // The item id becomes the key, so a cancel of "coins" sends {"coins":"CANCELED"}.
        data.addProperty(id, isCanceled ? "CANCELED" : "FAILURE");

        EngineHelper.sendMessage("NativeInterface", "_OnBuyFail", data.toString());
    }

    private void onBuyVerificationReceived(VerificationData verificationData) {
        JsonObject data = new JsonObject();

        // The "pI" object is added only when both amounts are numbers, and otherwise "{}" is sent.
        if (!Double.isNaN(verificationData.getMoneySpentInRequestedApp()) && !Double.isNaN(verificationData.getMoneySpentInAllApps()))   {
            JsonObject playIntegrity = new JsonObject();
            playIntegrity.addProperty("mSIRA",Double.valueOf(verificationData.getMoneySpentInRequestedApp()));
            playIntegrity.addProperty("mSIAAs",Double.valueOf(verificationData.getMoneySpentInAllApps()));
            data.add("pI", playIntegrity);
        }

        EngineHelper.sendMessage("NativeInterface", "_OnBuyVerificationReceived", data.toString());
    }

    public void onStoreDataLoad(List<String> activeSubscription) {
        JsonArray dataJsonArray = new JsonArray();
        // Every id from the last startLoadingStoreData gets an entry, even one with only "id".
        // When both pairs exist, the regular pair's currencyId replaces the introductory one
        // because Gson's addProperty overwrites the earlier key.
        for (String iapItemId : iapIds) {
            JsonObject itemJson = new JsonObject();
            itemJson.addProperty("id", iapItemId);
            String price = purchaseManager.getPrice(iapItemId);
            PricePair pair = purchaseManager.getPricePair(iapItemId);
            String introductoryPrice = purchaseManager.getIntroductoryPrice(iapItemId);
            PricePair introductoryPricePair = purchaseManager.getIntroductoryPricePair(iapItemId);

            if (introductoryPrice != null) {
                itemJson.addProperty("formattedIntroductoryPrice", introductoryPrice);
            }

            if (introductoryPricePair != null) {
                itemJson.addProperty("introductoryPrice", introductoryPricePair.getAmount());
                itemJson.addProperty("currencyId", introductoryPricePair.getCurrency());
            }

            if (price != null) {
                itemJson.addProperty("formattedPrice", price);
            }

            if (pair != null) {
                itemJson.addProperty("price", pair.getAmount());
                itemJson.addProperty("currencyId", pair.getCurrency());
            }

            // The "subscribed" key appears only when true, and a null list marks nothing.
            if (activeSubscription != null && activeSubscription.contains(iapItemId)) {
                itemJson.addProperty("subscribed", true);
            }

            dataJsonArray.add(itemJson);

        }

        String jsonAsString = dataJsonArray.toString();
        Logger.verbose(TAG, "Sending \"_OnStoreDataLoad\" with data: %s", jsonAsString);

        EngineHelper.sendMessage("NativeInterface", "_OnStoreDataLoad", jsonAsString);
    }

    @EngineCallback
    public void startLoadingStoreData(final String data) {
        EngineHelper.runOnUiThreadCustom(() -> {
            // The first call creates the manager on the UI thread.
            if (purchaseManager == null) {
                lateInit();
            }
        // Spaces are removed before the comma split, so "a, b" becomes ["a","b"].
        iapIds = StringUtils.commaDelimitedListToStringArray(data.replace(" ", ""));

        // This only starts the check, and its result comes back later as a -200 event.
        purchaseManager.checkBillingSupported(Arrays.asList(iapIds));
        });
    }

    @EngineCallback
    public void startBuying(final String id) {
        // Buys with no developer payload.
        startBuying(id, null);
    }

    @EngineCallback
    public void startBuying(final String id, final String developerPayload) {
        // The progress bar is shown on the calling thread before the buy is posted, and
        // onBuyComplete or onBuyFail hides it.
        PurchaseUtil.showProgressBar(activity);
        EngineHelper.runOnUiThreadCustom(() -> purchaseManager.buy(id, developerPayload));

    }


    @EngineCallback
    public void confirmPurchaseProcessed(final String transactionId, final String packageName) {
        // A null transaction id does nothing.
        if(transactionId == null) {
            return;
        }
        EngineHelper.runOnUiThreadCustom(() -> purchaseManager.consume(transactionId));

    }

    @EngineCallback
    public boolean isStoreAvailable() {
        // Always reports the store as available.
        return true;
    }

    public boolean quitWithCustomAd() {
        try {
            // A missing manager is caught as a NullPointerException and reported as false.
            return purchaseManager.quitWithCustomAd();
        } catch (NullPointerException e) {
            Logger.error(TAG, "Error: PurchaseManager is null");
            return false;
        }
    }

    public void cancelSubscriptions(List<String> subscriptions) {
        // Without a manager the ids are held until lateInit sends them.
        if (purchaseManager != null) {
            purchaseManager.cancelSubscriptions(subscriptions);
        } else {
            lateCancelSubscriptions.addAll(subscriptions);
        }
    }
}
