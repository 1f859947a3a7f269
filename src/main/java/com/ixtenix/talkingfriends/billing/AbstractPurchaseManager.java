/*
 * Verifies purchases on background threads and keeps each pending verification in the "prefs"
 * shared preferences, so a failed attempt can be retried. verifyIap saves the request before
 * calling PurchaseUtil.verifyIap. A valid response removes the saved request and posts result
 * events on the main thread. onResume runs from the constructor and on event -1, and retries every
 * saved request when verification is enabled and purchaseFlowFinished is true. The class also
 * keeps a map from order id to token in the same preferences. Separate locks serialize the
 * read-modify-write of each of the two keys.
 */
package com.ixtenix.talkingfriends.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.codehaus.jackson.type.TypeReference;

/**
 * Handles verifying IAP with our backend.
 */
public abstract class AbstractPurchaseManager implements PurchaseManager, EventListener {

	private static final String TAG = "AbstractPurchaseManager";

	/**
	 * Both keys hold JSON: this one a map from order id to token, the next one a set of
	 * PurchaseInfo.
	 */
	private static final String SAVED_TOKENS_KEY = "tokenList";
	private static final String VERIFY_IAP_REQUEST_LIST_KEY = "verifyIapRequestList";

	protected final Activity activity;
	/**
	 * Computed once from the application context and passed to every verification call.
	 */
	private final String signatureMagic;

	protected final EventBus eventBus;
	protected final BigQueryTracker bigQueryTracker;

    /**
     * Starts true and is set back to true when a verifyIap thread finishes; while it is false,
     * onResume skips the retry pass.
     */
    protected AtomicBoolean purchaseFlowFinished = new AtomicBoolean(true);

	/**
	 * Only the writers (saveToken, savePendingRequest, clearPendingRequest) take these locks; the
	 * readers getSavedToken and getPendingRequests read the preferences without them.
	 */
	private Lock verifyIapRequestListLock = new ReentrantLock();
	private Lock tokenListLock = new ReentrantLock();

	public AbstractPurchaseManager(Activity activity, EventBus eventBus, BigQueryTracker bigQueryTracker) {
		this.activity = activity;
		this.eventBus = eventBus;
		this.bigQueryTracker = bigQueryTracker;
		signatureMagic = Signature.getSignatureMagic(SignatureType.IAP, activity.getApplicationContext());

		eventBus.addListener(-1, this);
		// Running onResume here retries requests left over from an earlier session as soon as the
		// manager exists.
		onResume();
	}

	protected void onResume() {
		Logger.debug(TAG, "OnResume() - PurchaseManager");
        if (!PurchaseUtil.isDisableVerifyIap() && purchaseFlowFinished.get()) {
            new Thread(() -> {
                // All pending requests are retried one after another on a single new thread, so
                // one slow network call delays the rest.
                for (PurchaseInfo purchaseInfo : getPendingRequests()) {
                    Logger.debug(TAG, "Checking pending verify request for '%s'", purchaseInfo);
                    // tryVerifyIap handles a valid response itself
                    tryVerifyIap(purchaseInfo);
                }
            }).start();
        }
	}

	private Response tryVerifyIap(@NonNull PurchaseInfo purchaseInfo) {
		// Requests without an order id are skipped, since clearPendingRequest matches by order id
		// and could not remove them after success.
		if (purchaseInfo.getOrderId() == null) {
			return null;
		}
		Context appContext = activity.getApplicationContext();
		Response response = PurchaseUtil.verifyIap(appContext, purchaseInfo, signatureMagic);
		// A null or invalid response leaves the request saved, so the next onResume tries it
		// again.
		if (response != null && response.isValid()) {
			handleVerifyIapResponse(response, purchaseInfo);
			return response;
		}
		return null;
	}

    protected void verifyIap(final PurchaseInfo purchaseInfo) {
    	
    	if (PurchaseUtil.isDisableVerifyIap()) {
    		return;
    	}
    	
        Thread t = new Thread() {
            @Override
            public void run() {
            	
            	//save pending request so we can try to verify it later if it fails here
            	savePendingRequest(purchaseInfo);


                Context appContext = activity.getApplicationContext();
                // Unlike tryVerifyIap, this path sends the request even when the order id is null.
                Response response = PurchaseUtil.verifyIap(appContext, purchaseInfo, signatureMagic);

                if (response != null && response.isValid()) {
                	handleVerifyIapResponse(response, purchaseInfo);
                }

                // Set whatever the outcome, so a later onResume may retry a request that failed
                // here.
                purchaseFlowFinished.set(true);
            }
        };

        t.start();
    }

	private void handleVerifyIapResponse(Response response, PurchaseInfo purchaseInfo) {
		Logger.warning(TAG, "Handling response for '%s'", purchaseInfo);
		// Callers check isValid first; a non-valid response throws IllegalArgumentException here.
		Preconditions.checkArgument(response.isValid());
		int httpCode = response.getCode();
		// Only HTTP 200 counts as success. Any valid response still clears the saved request. For
		// example, a 400 fires -203 with false, skips -204, and is never retried.
		final boolean isSuccess = httpCode == 200;
		String body = response.getBody();
		final VerificationData verificationData = VerificationData.parseVerificationResponse(body);
		// Clearing happens on the calling background thread before the events are posted, so
		// listeners never see the request still pending.
		clearPendingRequest(purchaseInfo.getOrderId());

		// Listeners get -203 with the success flag, -204 with the item id only on success, and
		// -208 only when the body parsed into VerificationData.
		Util.postOnMainThread(() -> {
			eventBus.fireEvent(-203, isSuccess);
			if (isSuccess) {
				eventBus.fireEvent(-204, purchaseInfo.getItemId());
			}
			if (verificationData != null) {
				eventBus.fireEvent(-208, verificationData);
			}
		});
	}

	@Override
	public void SdkLogin() {

	}

	@Override
	public void Compensation() {

	}

	protected void saveToken(String orderId, String token) {
		// Takes the lock, loads the map, adds or overwrites the token for orderId, and writes the
		// map back with apply. If the stored JSON can't be read, it starts from an empty map, so
		// only this entry is written.
		tokenListLock.lock();
		Map<String, String> tokenList = new HashMap<>();
		SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String tokenListString = prefs.getString(SAVED_TOKENS_KEY, null);

        if (tokenListString != null) {
            try {
                tokenList = Util.JSONStringToObj(tokenListString, new TypeReference<HashMap<String, String>>(){});
            } catch (IOException e) {
                Logger.warning(TAG, "Unable to load pending requests to preferences", e);
            }
        }

        tokenList.put(orderId, token);
        try {
            prefs.edit().putString(SAVED_TOKENS_KEY, Util.ObjToJSONString(tokenList)).apply();
        } catch (Exception e) {
            Logger.warning(TAG, "Unable to save pending request to preferences", e);
        }
		tokenListLock.unlock();
	}

	/**
	 * Returns null when nothing is stored, when the JSON can't be read, or when orderId has no
	 * entry.
	 */
	protected String getSavedToken(String orderId) {
		SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String tokenListString = prefs.getString(SAVED_TOKENS_KEY, null);
		if (tokenListString != null) {
			try {
				Map<String, String> tokenList = Util.JSONStringToObj(tokenListString, new TypeReference<HashMap<String, String>>(){});
				return tokenList.get(orderId);
			} catch (IOException e) {
				Logger.warning(TAG, "Unable to load pending requests");
				return null;
			}
		}
		return null;
	}

    private void savePendingRequest(PurchaseInfo purchaseInfo) {
		verifyIapRequestListLock.lock();
		// Rebuilds the set from JSON and adds the request. Because HashSet uses
		// PurchaseInfo.equals, saving the same purchase twice keeps one entry.
		Set<PurchaseInfo> pendingRequest = new HashSet<>();
		SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String pendingRequestList = prefs.getString(VERIFY_IAP_REQUEST_LIST_KEY, null);

        if (pendingRequestList != null) {
            try {
				pendingRequest = Util.JSONStringToObj(pendingRequestList, new TypeReference<HashSet<PurchaseInfo>>(){});
            } catch (IOException e) {
                Logger.warning(TAG, "Unable to load pending requests to preferences", e);
            }
        }

		pendingRequest.add(purchaseInfo);

        try {
            prefs.edit().putString(VERIFY_IAP_REQUEST_LIST_KEY, Util.ObjToJSONString(pendingRequest)).apply();
        } catch (Exception e) {
            Logger.warning(TAG, "Unable to save pending request to preferences", e);
        }
        verifyIapRequestListLock.unlock();
	}

    /**
     * Returns an empty set when the key is missing or unreadable, so onResume then does nothing.
     */
    private Set<PurchaseInfo> getPendingRequests() {
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String pendingRequestList = prefs.getString(VERIFY_IAP_REQUEST_LIST_KEY, null);

        if (pendingRequestList != null) {
            try {
                return Util.JSONStringToObj(pendingRequestList, new TypeReference<HashSet<PurchaseInfo>>(){});
            } catch (IOException e) {
                Logger.warning(TAG, "Unable to load pending requests");
            }
        }

        return Collections.emptySet();
    }

	private void clearPendingRequest(String orderId) {
		verifyIapRequestListLock.lock();
        // When the key is absent or unreadable, the empty set stays in place and the empty set is
        // written back.
        Set<PurchaseInfo> pendingRequest = Collections.emptySet();
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String pendingRequestList = prefs.getString(VERIFY_IAP_REQUEST_LIST_KEY, null);

        if (pendingRequestList != null) {
            try {
                pendingRequest = Util.JSONStringToObj(pendingRequestList, new TypeReference<HashSet<PurchaseInfo>>(){});
            } catch (IOException e) {
                Logger.warning(TAG, "Unable to load pending requests to preferences", e);
            }
        }

        // Removes every entry with a matching order id, which can be several that differ only in
        // other fields.
        for (Iterator<PurchaseInfo> it = pendingRequest.iterator(); it.hasNext();) {
			PurchaseInfo info = it.next();
			if (info.getOrderId() != null && info.getOrderId().equals(orderId)) {
				it.remove();
			}
		}

        try {
            prefs.edit().putString(VERIFY_IAP_REQUEST_LIST_KEY, Util.ObjToJSONString(pendingRequest)).apply();
        } catch (Exception e) {
            Logger.warning(TAG, "Unable to save pending request to preferences", e);
        }
		verifyIapRequestListLock.unlock();
	}

	@Override
    public void onEvent(int eventId, Object param) {
        // Event -1 is the only one handled; it triggers the same retry pass as construction.
        if (eventId == -1) {
            onResume();
        } else {
			Logger.warning(TAG, "Unknown event Id = %s", eventId);
		}
    }
}
