/*
 * Base purchase manager for China store builds: it loads the item price list from the iap.cfg
 * asset through IAPSample, reads already-bought item ids from PurchaseDatabase, and registers
 * itself on the EventBus for lifecycle and billing events. A payment starts in buy, which marks a
 * payment as pending, stamps a new order id and reports the request to BradedexUserCenter. The
 * outcome goes to purchaseStateChange, which stores purchases and fires -202 back on the bus.
 * onEvent then reports that state and, for a new purchase, fires -205 and starts server
 * verification on a background thread. Access to PurchaseDatabase is serialized on the
 * PurchaseDatabase class lock.
 */
package com.ixtenix.talkingfriends.china;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Pair;

import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Log;
import com.google.gson.JsonObject;
import com.ixtenix.talkingfriends.billing.AbstractPurchaseManager;
import com.ixtenix.talkingfriends.billing.BillingConfigurator;
import com.ixtenix.talkingfriends.billing.PricePair;
import com.ixtenix.talkingfriends.billing.PurchaseDatabase;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseState;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.billing.PurchaseUtil;
import com.ixtenix.talkingfriends.billing.impl.BillingPreferences;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ChinaPurchaseManager extends AbstractPurchaseManager implements PurchaseManager, EventListener {
    private static final String TAG = ChinaPurchaseManager.class.getName();

    /**
     * Store name used in analytics events, BradedexUserCenter reports and getStoreName; it is
     * static and not final, so a value assigned through any instance applies to every instance.
     */
    protected static String ANALYTICS_BILLING_PARAM_KEY = "china_unnamed";
    /**
     * Suffix appended by getPrice, so a configured price of "6" is shown as "6元".
     */
    protected static String CURRENCY = "元";

    protected final Activity activity;
    protected final EventBus eventBus;

    private String gameKey;
    private String channelKey;

    // billing preferences
    protected BillingPreferences preferences;

    // map of IAP price list
    protected Map<String, Map<String, String>> priceList;

    //所有的已购商品
    protected final Set<String> boughtIapIds;

    /**
     * Empty until setAccountId is called; reportToO7Backend sends it only when it is non-empty.
     */
    private String accountId = "";
    /**
     * Placeholder that the constructor always replaces with the application label.
     */
    protected String gameName = "holy_shit!";

    /**
     * checkBillingSupported fires -200 only while this is true; nothing in this class sets it.
     */
    protected boolean isBillingInitialized = false;
    private boolean doStatistcs = true;
    /**
     * Item of the most recent buy call, used when a pending payment is canceled after a restart.
     */
    protected String lastTransaction_iapId = "";

    protected String mOpenId = "";

    /**
     * When false, buy returns true without starting a payment.
     */
    protected boolean isPayAvailable = true;
    /**
     * Set by buy and cleared by purchaseStateChange; the restart handler in onEvent reads it to
     * detect an unanswered payment.
     */
    public boolean isPayState = false; // 是否正在支付中

    /**
     * Null until the first buy; then holds "<iapId>_<millis>" from setOrderId.
     */
    private String OrderID = null;

    public ChinaPurchaseManager(Activity activity, EventBus eventBus, BigQueryTracker bigQueryTracker) {
        super(activity, eventBus, bigQueryTracker);
        Log.d(TAG, "China Common PurchaseManager constructor");

        this.activity = activity;
        this.eventBus = eventBus;

        gameKey = KeyHouse.getGameKey(activity);
        channelKey = KeyHouse.getStoreKey();

        preferences = BillingConfigurator.setUpBillingPreferences(activity, BillingPreferences.class);

        priceList = IAPSample.getPriceList(activity);

        //读取已购条目
        boughtIapIds = readPurchasedItems();

        // create event bus listeners
        eventBus.addListener(-10, this); // back key
        // Every id registered here must also be a case in onEvent, because onEvent throws
        // IllegalStateException for any id it does not list.
        eventBus.addListener(-1, this); // resume
        eventBus.addListener(-2, this); // pause
        eventBus.addListener(-6, this); // destroy
        eventBus.addListener(-202, this); // purchase state change
        eventBus.addListener(-200, this); // billing supported
        eventBus.addListener(-3, this); // start
        eventBus.addListener(-4, this); // stop
        eventBus.addListener(-12, this); // restart
        eventBus.addListener(-13, this);
        eventBus.addListener(-9, this);
        eventBus.addListener(-50, this);


        // nonLocalizedLabel is set only when the manifest label is a literal string; otherwise
        // loadLabel resolves the label resource through the PackageManager.
        if (activity.getApplicationInfo().nonLocalizedLabel != null) {
            gameName = activity.getApplicationInfo().nonLocalizedLabel.toString();
        } else {
            PackageManager pm = activity.getPackageManager();
            gameName = activity.getApplicationInfo().loadLabel(pm).toString();
        }

        // BradedexUserCenter is initialized before the open id is read from it and before onEvent
        // forwards lifecycle calls to it.
        BradedexUserCenter.Init(activity);// 金科初始化

        mOpenId = BradedexUserCenter.getOpenId();

        doStatistcs = true;
    }


    /**
     * Forwards lifecycle events to BradedexUserCenter, reports purchase outcomes, quits on the
     * back key and rejects unknown ids with IllegalStateException.
     */
    @Override
    public void onEvent(int eventId, Object data) {
        switch (eventId) {
            case -3:
                Log.d(TAG, "China Common PurchaseManager ON_START");
                break;
            case -4:
                Log.d(TAG, "China Common PurchaseManager ON_STOP");
                BradedexUserCenter.onStop();
                break;
            case -1:
                Log.d(TAG, "China Common PurchaseManager ON_RESUME");
                BradedexUserCenter.onResume();
                break;
            case -2:
                Log.d(TAG, "China Common PurchaseManager ON_PAUSE");
                BradedexUserCenter.onPause();
                break;
            case -6:
                Log.d(TAG, "China Common PurchaseManager ON_DESTROY");
                BradedexUserCenter.onDestroy();
                break;
            case -12:
                Log.d(TAG, "China Common PurchaseManager ON_RESTART");
                BradedexUserCenter.onRestart();
                // If a payment is still pending on restart, a worker thread waits 2000 ms and then
                // re-checks on the UI thread. A real result that arrives within those 2 s clears
                // isPayState first, so only an unanswered payment becomes CANCELED for
                // lastTransaction_iapId, through purchaseStateChange.
                if (isPayState) {
                    // a payment still pending shortly after returning counts as canceled
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isPayState) {
                                            isPayState = false;
                                            purchaseStateChange(PurchaseState.CANCELED, lastTransaction_iapId);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                    }).start();
                }
                break;
            case -200:
                // Records "iape" = true in the "prefs" file the first time billing is reported as
                // supported; later events skip the write because the flag is already set.
                SharedPreferences sharedPreferences = activity.getSharedPreferences("prefs", 0);
                if (!sharedPreferences.getBoolean("iape", false)) {
                    SharedPreferences.Editor ed = sharedPreferences.edit();
                    ed.putBoolean("iape", true);
                    ed.commit();

                }

                break;

            case -202:
                // The payload for -202 must be a PurchaseStateChangeData, or this cast throws
                // ClassCastException.
                final PurchaseStateChangeData psc = (PurchaseStateChangeData) data;
                final String itemId = psc.getItemId();
                Log.i(TAG, "Event BILLING_PURCHASE_STATE_CHANGE handle, iap item ID is: " + itemId);

                switch (psc.getPurchaseState()) {
                    case PURCHASED:
                        // Restored purchases skip analytics, the BradedexUserCenter report, the
                        // -205 event and verification.
                        if (psc.getJustRestore()) {
                            // billing data restored, omit event firing to game logic below
                            break;
                        }
                        Analytics.logEvent("InAppPurchaseCompleted", new Object[]{ANALYTICS_BILLING_PARAM_KEY, itemId});

                        BradedexUserCenter.PayState("Success", psc.getItemId(), getAmount(itemId), psc.getOrderId(), ANALYTICS_BILLING_PARAM_KEY);

                        // Purchase JSON with orderId, packageName and productId, plus token only
                        // when one exists, is posted with the item id as -205 through fireEvent on
                        // the UI thread.
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty(PURCHASE_DATA_ORDER_ID, psc.getOrderId());
                        jsonObject.addProperty(PURCHASE_DATA_PACKAGE_NAME, activity.getPackageName());
                        jsonObject.addProperty(PURCHASE_DATA_PRODUCT_ID, itemId);
                        if (psc.getPurchaseToken() != null) {
                            jsonObject.addProperty(PURCHASE_DATA_TOKEN, psc.getPurchaseToken());
                        }
                        fireEvent(-205, new Pair<String, String>(itemId, jsonObject.toString()));
                        // Verification runs on its own thread. priceInfo stays null for an item
                        // missing from priceList; a price of "6" becomes (6.0f, "rmb"), and a
                        // non-numeric price string would throw NumberFormatException here.
                        new Thread() {
                            @Override
                            public void run() {

                                Pair<Float, String> priceInfo = null;
                                String price = getAmount(itemId);
                                if (price != null) {
                                    priceInfo = new Pair<>(Float.valueOf(getAmount(itemId)), "rmb");
                                }
                                PurchaseManager.Util.verifyIap(activity, eventBus, FunNetworks.getUDID(), itemId, psc.getPurchaseToken(), priceInfo);
                            }
                        }.start();
                        break;
                    case CANCELED:
                        Analytics.logEvent("InAppPurchaseCanceled", new Object[]{ANALYTICS_BILLING_PARAM_KEY, itemId});
                        BradedexUserCenter.PayState("Cancel", psc.getItemId(), getAmount(itemId), psc.getOrderId(), ANALYTICS_BILLING_PARAM_KEY);
                        break;
                    // Unlike PURCHASED and CANCELED, an error is reported only to
                    // BradedexUserCenter, with no Analytics event.
                    case ERROR:

                        BradedexUserCenter.PayState("Fail", psc.getItemId(), getAmount(itemId), psc.getOrderId(), ANALYTICS_BILLING_PARAM_KEY);
                        break;
                    default:
                        break;
                }
                break;

            case -10:
                quitWithCustomAd();
                break;

            // Ids handled as no-ops; -1200 is accepted although the constructor does not register
            // it.
            case -1200:
            case -50:
            case -13:
            case -9:
                break;
            default:
                throw new IllegalStateException("Unknown eventId=" + eventId);
        }
    }


    @Override
    public List<PurchaseStateChangeData> readAllOrders() {
        Log.d(TAG, "readAllOrders");
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase purchaseDatabase = null;
            Cursor cursor = null;
            try {
                purchaseDatabase = new PurchaseDatabase(activity);
                cursor = purchaseDatabase.queryAllHistoryItems();
                List<PurchaseStateChangeData> result = new LinkedList<PurchaseStateChangeData>();
                if (cursor == null) {
                    return result;
                }
                final int orderIdCol = cursor.getColumnIndexOrThrow("_id");
                final int productIdCol = cursor.getColumnIndexOrThrow("productId");
                final int stateCol = cursor.getColumnIndexOrThrow("state");
                final int purchaseTimeCol = cursor.getColumnIndexOrThrow("purchaseTime");
                final int developerPayloadCol = cursor.getColumnIndexOrThrow("developerPayload");

                while (cursor.moveToNext()) {
                    final String orderId = cursor.getString(orderIdCol);
                    final String productId = cursor.getString(productIdCol);
                    // The state column holds the integer form, converted back with
                    // PurchaseState.valueOf.
                    final PurchaseState state = PurchaseState.valueOf(cursor.getInt(stateCol));
                    final long purchaseTime = cursor.getLong(purchaseTimeCol);
                    final String developerPayload = cursor.getString(developerPayloadCol);

                    PurchaseStateChangeData data = new PurchaseStateChangeData(
                            orderId, state, productId, developerPayloadCol, purchaseTime, developerPayload, false);
                    result.add(data);
                }
                return result;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (purchaseDatabase != null) {
                    purchaseDatabase.close();
                }
            }
        }
    }

    @Override
    public Set<String> getBoughtIapIds() {
        return boughtIapIds;

    }

    @Override
    public void checkBillingSupported(List<String> iapIds) {
        if (isBillingInitialized) {
            fireEvent(-200, null);
        }
    }

    /**
     * Returns the configured price plus CURRENCY. For an unknown id, priceList.get returns null
     * and the chained get throws NullPointerException, which is caught, logged and turned into a
     * null result.
     */
    @Override //应该是在内部所有商店中都调用
    public String getPrice(String iapId) {
        try {
            Log.d(TAG, "getPrice " + iapId + " -> " + priceList.get(iapId).get("price"));

            return priceList.get(iapId).get("price") + CURRENCY;
        } catch (NullPointerException npe) {

            Log.d(TAG, "getPrice " + iapId + " null");
        }

        return null;
    }

    /**
     * Raw price string without the currency suffix, or null when the id is not in priceList;
     * getPricePair and the verification thread parse this value.
     */
    protected String getAmount(String iapId) {
        try {

            if (priceList.get(iapId) != null) {
                return priceList.get(iapId).get("price");
            } else {
                Log.d(TAG, "该计费点不存在:" + iapId);
            }
        } catch (NullPointerException npe) {

            Log.d(TAG, "getPrice " + iapId + " null");
        }

        return null;
    }

    /**
     * Builds an id from the item and the current time in ms, e.g. "coins" at t gives "coins_t";
     * two buys of one item in the same millisecond get the same id.
     */
    protected void setOrderId(String iapId) {
         OrderID = iapId + "_" + System.currentTimeMillis();

    }

    /**
     * Returns the id from the latest buy and logs an error when none has been set, still returning
     * that null or empty value.
     */
    protected String getOrderID() {
        if("".equals(OrderID) || OrderID == null){
            android.util.Log.e("LCAO", "获取订单出现异常。存在作弊情况");
        }
        return OrderID;
    }

    protected void setAccountId(String myAccountId) {
        this.accountId = myAccountId;
    }


    /**
     * Looks up the "name" field of the item; unknown ids give null.
     */
    public String getName(String iapId) {
        try {

            if (priceList.get(iapId) != null) {
                return priceList.get(iapId).get("name");
            } else {
                Log.d(TAG, "该计费点不存在:" + iapId);
            }
        } catch (NullPointerException npe) {

            Log.d(TAG, "getName " + iapId + " null");
        }

        return null;

    }

    /**
     * Parses the amount as a float priced in "rmb", e.g. "12" gives 12.0f; null when the item has
     * no price entry.
     */
    @Override
    public PricePair getPricePair(String iapId) {
        Log.d(TAG, "getPricePair " + iapId);

        if (getAmount(iapId) != null) {
            return new PricePair(Float.valueOf(getAmount(iapId)), "rmb");
        }

        return null;
    }

    @Override
    public PricePair getIntroductoryPricePair(String s) {
        return null;
    }

    @Override
    public String getIntroductoryPrice(String s) {
        return null;
    }

    @Override
    public String getSubscriptionBundleId() {
        return null;
    }

    /**
     * Null rather than an empty list, so callers must handle null.
     */
    @Override
    public List<String> getRevokedIaps() {
        return null;
    }

    @Override
    public String getStoreName() {
        Log.d(TAG, "getStoreName " + ANALYTICS_BILLING_PARAM_KEY);

        return ANALYTICS_BILLING_PARAM_KEY;
    }

    @Override
    public void consumeDebug() {
        // consume only logs, so this debug hook changes no purchase state.
        consume(null);
    }

    @Override
    public void consume(String iapId) {
        Log.d(TAG, "consume " + iapId);
    }

    @Override
    public boolean buy(String iapId, String developerPayload) {

        Log.e("kael", "ChinaPurchaseManager buy method iap id: " + iapId);

        if (!isPayAvailable) {
            return true;
        }

        lastTransaction_iapId = iapId;
        isPayState = true;
        this.setOrderId(iapId);
        //支付请求
        BradedexUserCenter.PayState("Reques", iapId, this.getAmount(iapId), this.getOrderID(), ANALYTICS_BILLING_PARAM_KEY);
        return true;
    }

    @Override
    public void cancelSubscriptions(List<String> list) {
        // No subscription support
    }

    @Override
    public void updatePrices(List<String> list) {
        // No local prices and product details, do nothing
    }

    @Override
    public void SdkLogin() {
    }

    @Override
    public void Compensation() {

    }

    @Override
    public boolean isBillingAvailable() {
        return true;
    }

    @Override
    public boolean isSubscriptionBundleEnabled() {
        return false;
    }

    /**
     * Method quits the app.
     *
     * @return false. (The hosting process is killed.)
     */
    @Override
    public boolean quitWithCustomAd() {
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        return false;
    }


    /**
     * Clears the pending flag, stores a successful purchase and fires -202 synchronously on the
     * calling thread, unlike fireEvent, which posts to the UI thread. Example: buying consumable
     * "coins" twice stores two rows and fires twice. Buying a non-consumable already in
     * boughtIapIds returns early with no event. CANCELED and ERROR write nothing and carry
     * databaseId 0.
     */
    protected void purchaseStateChange(PurchaseState state, String iapId) {

        Log.e("kael", "ChinaPurchaseManager purchaseStateChange iap id: " + iapId);
        Log.d(TAG, "purchaseStateChange " + state.toString() + " sku " + iapId);
        isPayState = false;
        final long currentTimeMillis = System.currentTimeMillis();
        int databaseId = 0;

        if (state == PurchaseState.PURCHASED) {
            // non-consumable items that were already bought are not stored again
            if (PurchaseUtil.isConsumable(iapId) || !getBoughtIapIds().contains(iapId)) {
                synchronized (PurchaseDatabase.class) {
                    PurchaseDatabase purchaseDatabase = new PurchaseDatabase(activity);
                    // The row is keyed by the order id from the latest buy; the returned id goes
                    // into the fired event.
                    databaseId = purchaseDatabase.updatePurchase(getOrderID(), iapId, state, currentTimeMillis, null);
                    boughtIapIds.add(iapId);
                    purchaseDatabase.close();
                }
            } else {
                return;
            }
        }


        // The event carries the current OrderID, which is null if no buy preceded this call.
        PurchaseStateChangeData purchaseStateChangeData = new PurchaseStateChangeData(getOrderID(), state, iapId, databaseId, currentTimeMillis, null, false);
        eventBus.fireEvent(-202, purchaseStateChangeData);
    }


    /**
     * Read the local database and fill the set of known purchased item ids.
     *
     * @return Set of item ids that were bought.
     */
    private Set<String> readPurchasedItems() {
        // Runs once from the constructor to seed boughtIapIds, using the same lock,
        // empty-on-null-cursor and close-in-finally pattern as readAllOrders.
        Log.d(TAG, "readPurchasedItems()");

        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase purchaseDatabase = null;
            Cursor cursor = null;
            try {
                purchaseDatabase = new PurchaseDatabase(activity);
                cursor = purchaseDatabase.queryAllPurchasedItems();
                final Set<String> result = new HashSet<String>();
                if (cursor == null) {
                    return result;
                }
                final int productIdCol = cursor.getColumnIndexOrThrow("_id");
                while (cursor.moveToNext()) {
                    final String productId = cursor.getString(productIdCol);
                    result.add(productId);
                }
                return result;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (purchaseDatabase != null) {
                    purchaseDatabase.close();
                }
            }
        }
    }


    /**
     * Posts to the UI thread so callers on any thread can fire; a null payload uses the overload
     * without data.
     */
    private void fireEvent(final int eventId, final Object data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data == null) {
                    eventBus.fireEvent(eventId);
                } else {
                    eventBus.fireEvent(eventId, data);
                }
            }
        });
    }

    // Json keys
    private static final String PURCHASE_DATA_ORDER_ID = "orderId";
    private static final String PURCHASE_DATA_PACKAGE_NAME = "packageName";
    private static final String PURCHASE_DATA_PRODUCT_ID = "productId";
    private static final String PURCHASE_DATA_TOKEN = "token";

    /**
     * Sends purchase data to O7 backend.
     *
     * @param itemPurchase purchase data
     */
    private void reportToO7Backend(final PurchaseStateChangeData itemPurchase, final PurchaseState purchaseState) {
        // Fires the same -205 purchase JSON as the -202 handler. It then sends item, user, token,
        // price and "CNY" through O7ChinaStatisticUtil on a worker thread and logs success only
        // for result code 200.
        final String itemid = itemPurchase.getItemId();

        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(PURCHASE_DATA_ORDER_ID, itemPurchase.getOrderId());
        jsonObject.addProperty(PURCHASE_DATA_PACKAGE_NAME, activity.getPackageName());
        jsonObject.addProperty(PURCHASE_DATA_PRODUCT_ID, itemid);
        if (itemPurchase.getPurchaseToken() != null) {
            jsonObject.addProperty(PURCHASE_DATA_TOKEN, itemPurchase.getPurchaseToken());
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                eventBus.fireEvent(
                        -205,
                        new Pair<String, String>(itemid, jsonObject.toString())
                );
            }
        });

        new Thread() {
            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<>();
                map.put("itemId", itemid);
                map.put("userId", FunNetworks.getUDID());
                map.put("purchaseToken", itemPurchase.getPurchaseToken());
                // An item missing from priceList throws NullPointerException here, on the worker
                // thread, before anything is sent.
                map.put("price", priceList.get(itemid).get("price"));
                map.put("currency", "CNY");

                if (!accountId.isEmpty()) {
                    map.put("accountId", accountId);
                }

                int r = O7ChinaStatisticUtil.statisticReport(activity, eventBus, map, purchaseState);
                if (r == 200) {
                    Log.d(TAG, "O7 data track successful ");
                } else {
                    Log.w(TAG, "O7 purchase data track fail, code:" + r);
                }
            }
        }.start();
    }

}
