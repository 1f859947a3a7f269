/*
 * Connects the engine to the Facebook SDK for login, the player's profile and the list of friends
 * who use the app; every outcome goes back to the engine as a named message through
 * EngineHelper.sendMessageFB. The constructor starts the SDK, restores a session from an unexpired
 * token and subscribes to activity results, which it forwards to the SDK so the login flow can
 * finish. init must run before logIn, because it creates the login callback that logIn registers.
 * The profile fields and the loggedIn flag are volatile and shared by the UI thread, SDK callbacks
 * and a worker thread. The profile is cached in its own SharedPreferences file.
 */
package com.ixtenix.engine.social;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ixtenix.engine.EngineCallback;
import com.ixtenix.engine.EngineHelper;
import com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile fields start as empty strings and become null after a failed login; isLoggedIn treats
 * both as not logged in.
 */
public class Facebook implements EventListener, SocialInterface {
    private static final String TAG = "FacebookAndroid";

    private static final String FIELD_ID = "id";
    private static final String FIELD_FIRST_NAME = "first_name";
    private static final String FIELD_MIDDLE_NAME = "middle_name";
    private static final String FIELD_LAST_NAME = "last_name";
    private static final String FIELD_DATA = "data";
    private static final String FIELD_INSTALLED = "installed";
    private static final String FIELD_GENDER = "gender";
    private static final String FIELD_AGE_RANGE = "age_range";
    private static final String PERMISSION_PROFILE = "public_profile";
    private static final String PERMISSION_FRIENDS = "user_friends";
    /**
     * A separate preferences file holds only the cached profile, so clearSavedUserData can wipe
     * all of it.
     */
    private static final String SHARED_PREFERENCES = "FB_SHARED_PREFS_01";
    private static final String PREFS_USER_ID = "user_id";
    private static final String PREFS_USER_FIRST_NAME = "user_first_name";
    private static final String PREFS_USER_MIDDLE_NAME = "user_middle_name";
    private static final String PREFS_USER_LAST_NAME = "user_last_name";

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> fbCallbackLoginResult;

    /**
     * volatile makes writes from SDK callbacks or the UI thread visible to engine calls such as
     * getUser and isLoggedIn.
     */
    private volatile String userId = "";
    private volatile String firstName = "";
    private volatile String middleName = "";
    private volatile String lastName = "";

    private volatile boolean loggedIn;

    private Activity activity;


    public Facebook(final Activity activity) {
        this.activity = activity;

        Logger.info(TAG, "FB SDK version: %s", FacebookSdk.getSdkVersion());

        // On an unexpired token, the cached profile is loaded and loggedIn is recomputed: setting
        // it true and then calling isLoggedIn leaves it true only if the cache held a non-empty
        // user id.
        FacebookSdk.sdkInitialize(activity, new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                Logger.debug(TAG, "initialized token: %s", accessToken);
                if (accessToken != null) {
                    if (!accessToken.isExpired()) {
                        loadSavedUserData();
                        loggedIn = true;
                        loggedIn = isLoggedIn();
                    } else {
                        Logger.verbose(TAG, "onInitialized token expired");
                    }
                }
            }
        });

        callbackManager = CallbackManager.Factory.create();
        // Without this subscription, login results would never reach callbackManager, and the
        // login callback from init would never fire.
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME, this);
    }


    @Override
    public void onEvent(final int id, final Object data) {
        // An activity result is passed to the CallbackManager so the login flow can finish.
        if (id == CommonEvents.MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME) {
            try {
                final ActivityResult activityResult = (ActivityResult) data;
                // Any other data type makes this cast throw ClassCastException, which is not
                // caught here; only BadParcelableException is logged.
                callbackManager.onActivityResult(activityResult.getRequestCode(), activityResult.getResultCode(), activityResult.getData());
            } catch (BadParcelableException e) {
                Logger.error(TAG, "onEvent", e);
            }
        }
    }


    @Override
    @EngineCallback
    public void init() {
        // On success, the cached profile is loaded first so that the Graph fallback in
        // loadUserDataFromGraphAsync can still report completion when fresh data is missing. The
        // final LoginCompleted or LoginFailed is sent from there, not here.
        fbCallbackLoginResult = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                Logger.info(TAG, "FB log in: SUCCESS");
                loggedIn = true;
                loadSavedUserData();
                loadUserDataFromGraphAsync();
            }

            @Override
            public void onCancel() {
                onFbLoginFailed("FB init log-in: CANCELED");
            }

            @Override
            public void onError(FacebookException exception) {
                onFbLoginFailed("FB init log-in: ERROR: " + exception.toString());
            }
        };

        // OnInitCompleted is posted to the UI thread after the callback exists, so the engine may
        // call logIn once it gets that message.
        EngineHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                onFbInitCompleted();
            }
        });
    }


    @Override
    @EngineCallback
    public boolean isLoggedIn() {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "loggedIn: %b, userId: %s, CurrentAccessToken: %s", loggedIn, userId, AccessToken.getCurrentAccessToken());
        }
        // Both the flag and a non-empty user id are required. After onFbLoginCompleted with an
        // empty id, for example, this still returns false.
        return loggedIn && !TextUtils.isEmpty(userId);
    }


    @Override
    @EngineCallback
    public void logIn() {
        Logger.debug(TAG, "logIn");

        EngineHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                // A session that already counts as logged in is reported at once, without opening
                // the SDK login screen.
                if (isLoggedIn()) {
                    onFbLoginCompleted();
                } else {
                    // The callback is registered on each attempt, and the result arrives through
                    // onEvent into callbackManager and then into fbCallbackLoginResult.
                    LoginManager.getInstance().registerCallback(callbackManager, fbCallbackLoginResult);
                    LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(PERMISSION_PROFILE, PERMISSION_FRIENDS));
                }
            }
        });
    }


    @Override
    @EngineCallback
    public void logOut() {
        Logger.debug(TAG, "logOut");
        // The flag is cleared on the calling thread, so isLoggedIn turns false before the SDK
        // logout and the cache clear run on the UI thread. The in-memory name fields are left as
        // they are.
        loggedIn = false;

        EngineHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().logOut();
                clearSavedUserData();
            }
        });
    }


    @Override
    @EngineCallback
    public String getUser() {
        Logger.debug(TAG, "getUser");
        // Fields that are null after a failed login are omitted, because JSONObject.put with a
        // null value removes the key. The picture URL is built from the user id either way.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(FIELD_FIRST_NAME, firstName);
            jsonObject.put(FIELD_LAST_NAME, lastName);
            jsonObject.put(FIELD_MIDDLE_NAME, middleName);
            jsonObject.put(FIELD_ID, userId);
            jsonObject.put("img_url", "http://graph.facebook.com/" + userId + "/picture?type=square&width=128&height=128");
        } catch (JSONException exception) {
            Logger.error(TAG, "getUser()", exception);
        }

        return jsonObject.toString();
    }


    @Override
    @EngineCallback
    public void getAppUsingFriends() {
        Logger.debug(TAG, "getAppUsingFriends");

        EngineHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {

                Bundle params = new Bundle();
                // A single page of up to 1000 friends is requested; the "installed" field is what
                // filters for friends who use the app.
                params.putInt("limit", 1000);
                params.putString("fields", FIELD_FIRST_NAME + "," + FIELD_LAST_NAME + "," + FIELD_MIDDLE_NAME + "," + FIELD_ID + "," + FIELD_INSTALLED);

                GraphRequest request = new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "me/friends",
                        params,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {

                            @Override
                            public void onCompleted(final GraphResponse response) {

                                // A Graph error is reported as FriendsUsingAppListFailed straight
                                // from the callback, without starting the parsing thread.
                                if (response.getError() != null) {
                                    Logger.error(TAG, "getAppUsingFriends() error code: %s\n%s", response.getError().getErrorCode(), response.getError().getErrorMessage());
                                    EngineHelper.sendMessageFB("FriendsUsingAppListFailed", "");
                                } else {
                                    // The response is parsed on a new thread, and the result
                                    // message is sent from that thread.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            boolean hasError = false;
                                            JSONObject userData = response.getJSONObject();
                                            if (null != userData) {
                                                try {
                                                    JSONArray allFBFriends = new JSONArray();
                                                    JSONArray friendsList = userData.getJSONArray(FIELD_DATA);
                                                    for (int i = 0; i < friendsList.length(); i++) {
                                                        try {
                                                            JSONObject f = (JSONObject) friendsList.get(i);
                                                            // Entries without "installed", or with it false, are
                                                            // skipped. A malformed entry is logged and skipped
                                                            // without failing the whole list.
                                                            if (f.has(FIELD_INSTALLED) && f.getBoolean(FIELD_INSTALLED)) {
                                                                f.put("img_url", "http://graph.facebook.com/" + f.getString(FIELD_ID) + "/picture?type=square&width=128&height=128");
                                                                allFBFriends.put(f);
                                                            }
                                                        } catch (Exception e) {
                                                            Logger.error(TAG, "getAppUsingFriends", e);
                                                        }
                                                    }

                                                    // An empty array is still sent as
                                                    // FriendsUsingAppListCompleted when no friend has
                                                    // the app installed.
                                                    EngineHelper.sendMessageFB("FriendsUsingAppListCompleted", allFBFriends.toString());
                                                } catch (Exception e) {
                                                    Logger.error(TAG, "getAppUsingFriends", e);
                                                    hasError = true;
                                                }
                                            } else {
                                                // A missing response body or a missing "data" array
                                                // is reported as FriendsUsingAppListFailed.
                                                hasError = true;
                                            }

                                            if (hasError) {
                                                EngineHelper.sendMessageFB("FriendsUsingAppListFailed", "");
                                            }

                                        }
                                    }.start();
                                }
                            }
                        });

                request.executeAsync();
            }
        });
    }


    /**
     * Posting to the feed is not supported; always returns false.
     */
    @Deprecated
    @EngineCallback
    public boolean canPostToFeed() {
        Logger.debug(TAG, "canPostToFeed");
        return false;
    }


    /**
     * Posting to the feed is not supported; only logs the call.
     */
    @Deprecated
    @EngineCallback
    public void postToFeed(final String link, final String name, final String caption, final String description) {
        Logger.debug(TAG, "postToFeed");
    }


    private void loadUserDataFromGraphAsync() {
        Logger.debug(TAG, "loadUserDataFromGraphAsync");

        Bundle params = new Bundle();
        // Gender and age range are requested, but only id and names are read from the response.
        params.putString("fields", FIELD_FIRST_NAME + "," + FIELD_LAST_NAME + "," + FIELD_MIDDLE_NAME + "," + FIELD_ID + "," + FIELD_GENDER + "," + FIELD_AGE_RANGE);

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "me",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {

                        if (response.getError() != null) {
                            Logger.error(TAG, "FB graph request for 'me' error code: %s\n%s", response.getError().getErrorCode(), response.getError().getErrorMessage());
                            // A failed profile request marks the session as logged out and reports
                            // LoginFailed.
                            loggedIn = false;
                            // This path calls sendMessageFB directly instead of onFbLoginFailed,
                            // so the cached profile fields are kept.
                            EngineHelper.sendMessageFB("LoginFailed", "FB request log-in ERROR: " + response.getError().getErrorMessage());
                            return;
                        }

                        Logger.debug(TAG, "Got user data: %s", response.getJSONObject());

                        try {
                            JSONObject jsonObject = response.getJSONObject();
                            if (jsonObject != null) {
                                // id, first_name and last_name are required, and getString throws
                                // if one is missing. middle_name falls back to an empty string
                                // through optString.
                                userId = jsonObject.getString(FIELD_ID);
                                firstName = jsonObject.getString(FIELD_FIRST_NAME);
                                middleName = jsonObject.optString(FIELD_MIDDLE_NAME);
                                lastName = jsonObject.getString(FIELD_LAST_NAME);

                                saveUserData();
                                onFbLoginCompleted();
                            } else if (!isLoggedIn()) {
                                onFbLoginFailed("FB request log-in ERROR: user data is null");
                            } else {
                                onFbLoginCompleted();
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "loadUserDataFromGraphAsync", e);
                            // A parse error or a failed UI-thread check in saveUserData lands here
                            // and follows the same cached-profile fallback. Fields assigned before
                            // the throw keep their new values.
                            if (!isLoggedIn()) {
                                onFbLoginFailed("FB request log-in ERROR: " + e.toString());
                            } else {
                                onFbLoginCompleted();
                            }
                        }
                    }
                }
        );
        request.executeAsync();
    }


    private void loadSavedUserData() {
        // checkArgument throws IllegalArgumentException off the UI thread. Missing keys fall back
        // to empty strings.
        Preconditions.checkArgument(Util.isUiThread());
        SharedPreferences pref = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        userId = pref.getString(PREFS_USER_ID, "");
        firstName = pref.getString(PREFS_USER_FIRST_NAME, "");
        middleName = pref.getString(PREFS_USER_MIDDLE_NAME, "");
        lastName = pref.getString(PREFS_USER_LAST_NAME, "");
    }


    private void saveUserData() {
        // This must also run on the UI thread. With null fields, putString removes those keys,
        // which is how onFbLoginFailed wipes the cache.
        Preconditions.checkArgument(Util.isUiThread());
        SharedPreferences pref = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFS_USER_ID, userId);
        editor.putString(PREFS_USER_FIRST_NAME, firstName);
        editor.putString(PREFS_USER_MIDDLE_NAME, middleName);
        editor.putString(PREFS_USER_LAST_NAME, lastName);
        editor.apply();
    }


    private void clearSavedUserData() {
        SharedPreferences pref = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Removes every entry in this file, not only the four profile keys.
        pref.edit().clear().apply();
    }


    private void onFbInitCompleted() {
        Logger.debug(TAG, "onFbInitCompleted");
        EngineHelper.sendMessageFB("OnInitCompleted", "");
    }


    private void onFbLoginCompleted() {
        Logger.debug(TAG, "onFbLoginCompleted");
        // Sets only the flag; isLoggedIn still depends on a non-empty user id.
        loggedIn = true;
        EngineHelper.sendMessageFB("LoginCompleted", "");
    }


    private void onFbLoginFailed(final String error) {
        Logger.debug(TAG, "onFbLoginFailed: %s", error);
        // Nulling the fields and saving them removes the cached profile, so a later restore from a
        // token finds no user id.
        userId = null;
        firstName = null;
        middleName = null;
        lastName = null;
        saveUserData();
        loggedIn = false;
        EngineHelper.sendMessageFB("LoginFailed", error);
    }
}
