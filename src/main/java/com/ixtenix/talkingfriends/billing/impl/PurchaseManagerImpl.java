/*
 * Connects the shared purchase manager to the DKPlatform payment SDK. The constructor starts SDK
 * initialization in pay mode, subscribes to activity resume and pause events, and marks billing as
 * ready right away rather than waiting for the init callback. A successful init reply triggers
 * initAds on the UI thread. buy opens the SDK pay center with an item built from priceList, and
 * RechargeCallback turns the SDK's status code into a PurchaseState for lastTransaction_iapId.
 * quitWithCustomAd runs the SDK exit flow, then finishes the activity and kills the process.
 */
package com.ixtenix.talkingfriends.billing.impl;

import android.app.Activity;
import android.util.Log;

import com.duoku.platform.single.DKPlatform;
import com.duoku.platform.single.DKPlatformSettings;
import com.duoku.platform.single.callback.IDKSDKCallBack;
import com.duoku.platform.single.item.GamePropsInfo;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.talkingfriends.billing.PurchaseState;
import com.ixtenix.talkingfriends.china.ChinaPurchaseManager;
import com.ixtenix.talkingfriends.event.EventBus;

import org.json.JSONObject;

public class PurchaseManagerImpl extends ChinaPurchaseManager {

	private static final String TAG = PurchaseManagerImpl.class.getName();
	
	public PurchaseManagerImpl(Activity activity, EventBus eventBus, BigQueryTracker bigQueryTracker) {
		super(activity, eventBus, bigQueryTracker);
		com.ixtenix.funnetworks.util.Log.d(TAG, 
                 "BaiduPurchaseManager constructor");

		// Only the exact string "true" selects landscape; any other value keeps the portrait
		// default.
		if (preferences.is_landscape.equals("true")) {
            isLandscape = true;
		}
		// Field initializers run after super returns and before this body, so initCompleteListener
		// is already set here.
		DKPlatform.getInstance().init(activity, isLandscape, DKPlatformSettings.SdkMode.SDK_PAY, initCompleteListener);
		// -1: game activity resumed, -2: game activity paused
		eventBus.addListener(-1, this);
        eventBus.addListener(-2, this);
		isBillingInitialized = true;
        // Billing analytics from this manager are filed under the "baidu" key.
        ANALYTICS_BILLING_PARAM_KEY = "baidu";

	}
	private boolean isLandscape = false;
	
	/**
	 * The SDK reply is JSON with an integer function_code; parse failures are printed and
	 * otherwise ignored.
	 */
	IDKSDKCallBack initCompleteListener = new IDKSDKCallBack() {

		@Override
		public void onResponse(String response) {
			try {
				JSONObject jsonObjectAosp = new JSONObject(response);
				int mFunctionCode = jsonObjectAosp.getInt("function_code");
				Log.e(TAG, "Baidu SDK 1 " + "mFunctionCode "
						+ mFunctionCode);

				// 5001: SDK initialized successfully
				if (mFunctionCode == 5001) {
					Log.e(TAG, "Baidu SDK 2 ");
					// initAds is posted to the UI thread because this callback may arrive on
					// another thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initAds();
						}
					});
				} else {
					Log.e(TAG, "Baidu SDK 3 ");
					Log.d(TAG, "Baidu SDK return code " + mFunctionCode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Codes 3011 and 3015 report ERROR, 3010 reports PURCHASED, and 3012 or any unlisted code
	 * reports CANCELED. The state is always applied to lastTransaction_iapId on the UI thread.
	 * Malformed JSON leaves the purchase state unchanged.
	 */
	IDKSDKCallBack RechargeCallback = new IDKSDKCallBack() {

		@Override
		public void onResponse(String response) {
			com.ixtenix.funnetworks.util.Log.d("RechargeCallback", response);
			try {
				JSONObject objAosp = new JSONObject(response);
				int sta_code = objAosp.getInt("function_status_code");
				switch (sta_code) {
				case 3011:
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							purchaseStateChange(
									PurchaseState.ERROR,
									lastTransaction_iapId);
						}
					});
					
					break;
				case 3010:
					// 充值成功
					activity.runOnUiThread(new Runnable() {
						public void run() {
							purchaseStateChange(
									PurchaseState.PURCHASED,
									lastTransaction_iapId);
						}
					});
										
					break;
				case 3012:
				
					activity.runOnUiThread(new Runnable() {
						public void run() {
							purchaseStateChange(
									PurchaseState.CANCELED,
									lastTransaction_iapId);
						}
					});
										
					break;
				case 3015:
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							purchaseStateChange(
									PurchaseState.ERROR,
									lastTransaction_iapId);
						}
					});
					
					break;
				default:
					activity.runOnUiThread(new Runnable() {
						public void run() {
							purchaseStateChange(
								PurchaseState.CANCELED,
								lastTransaction_iapId);
						}
					});
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	
	private void initAds(){
		DKPlatform.getInstance().bdgameInit(activity, new IDKSDKCallBack() {
			@Override
			public void onResponse(String response) {
				Log.d("GameMainActivity", "bggameInit success");
			}
		});
	}
	
	@Override
    public void onEvent(int eventId, Object data) {
    	// The base class handles every event before the SDK statistics calls below.
    	super.onEvent(eventId, data);
    	
    	switch (eventId) {
		case -1:
			DKPlatform.getInstance().resumeBaiduMobileStatistic(activity);
			break;
		case -2:
			DKPlatform.getInstance().pauseBaiduMobileStatistic(activity);
			break;

		default:
			break;
		}

    }
    
    @Override
    public boolean buy(String iapId) {
        // Delegates with a null token.
        return buy(iapId, null);
    }
	
	@Override
	public boolean buy(String iapId, String token) {
		// The result of super.buy is ignored, and this method always returns true once the pay
		// center is opened.
		super.buy(iapId, token);
		GamePropsInfo gameinfo;
		// priceList maps each iapId to its SDK item id, price and display name.
		gameinfo = new GamePropsInfo(
				priceList.get(iapId).get("bdId"),
				priceList.get(iapId).get("price"),
				priceList.get(iapId).get("name"), "");
		gameinfo.setThirdPay("qpfangshua");
		DKPlatform.getInstance().invokePayCenterActivity(activity, gameinfo, null, null, RechargeCallback);
		return true;
	}
	
	@Override
	public boolean quitWithCustomAd() {
		// Returns true at once; the exit flow itself runs later on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DKPlatform.getInstance().bdgameExit(activity, new IDKSDKCallBack() {
					@Override
					public void onResponse(String response) {
						// The process is ended only after the SDK exit dialog responds.
						quitGameDirectly();
					}
				});
			}
		});
		return true;
	}
	
	private void quitGameDirectly() {
		activity.finish();
		// Killing the process after finish stops any remaining SDK or app work in this process.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
}
