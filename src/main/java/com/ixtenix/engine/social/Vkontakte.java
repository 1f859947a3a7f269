/*
 * Connects the engine to VK for login, the current user's profile, friends who also use the app
 * and joining a group, and reports each outcome through EngineHelper.sendMessageVK. EventBus
 * lifecycle events drive the SDK: the create event starts a token tracker and initializes VK, and
 * activity results are handed to the SDK after login. Each new token is saved and triggers a
 * users.get request. Its answer fills the volatile profile fields, stores them in shared
 * preferences and reports LoginCompleted; a null token or a failed request clears them and reports
 * LoginFailed. init restores a session from the stored token and the saved profile.
 */
package com.ixtenix.engine.social;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixtenix.engine.EngineCallback;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.engine.R;
import com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vkontakte implements EventListener, SocialInterface {

    private static final String TAG = "VKontakte";

    private Activity activity;
    private String app_id;
    private String group_id;
    /**
     * Set by a stored unexpired token or a completed profile fetch; isLoggedIn also requires a
     * non-empty userId.
     */
    private boolean loggedIn;
    private VKAccessTokenTracker vkAccessTokenTracker;

    /**
     * The profile starts empty and is cleared to null on failure or logout. The fields are
     * volatile so that values written in request callbacks are seen by engine calls such as
     * getUser.
     */
    private volatile String userId = "";
    private volatile String first_name = "";
    private volatile String last_name = "";
    private volatile String photo = "";

    private static final String CURRENT_VERSION = "1.6.2";
    /**
     * Permissions asked for at login; friends and groups are what getAppUsingFriends and subscribe
     * need.
     */
    private static final String[] SCOPE = new String[]{"friends", "groups"};

    /**
     * File for the cached profile keys below; the token itself is saved through the SDK under
     * TOKEN_KEY.
     */
    private static final String SHARED_PREFERENCES = "VK_SHARED_PREFS_01";
    private static final String TOKEN_KEY = "VK_ACCESS_TOKEN";

    private static final String USER_ID = "user_id";
    private static final String USER_FIRST_NAME = "user_first_name";
    private static final String USER_LAST_NAME = "user_last_name";
    private static final String USER_PHOTO = "user_photo";

    /**
     * These names are both requested from the API and used as keys in the JSON handed to the
     * engine.
     */
    private static final String FIELD_UID = "uid";
    private static final String FIELD_FIRST_NAME = "first_name";
    private static final String FIELD_LAST_NAME = "last_name";
    private static final String FIELD_PHOTO_200 = "photo_200";
    private static final String FIELD_RESPONSE = "response";

    public Vkontakte(Activity activity, String app_id, String group_id) {
        this.activity = activity;
        this.app_id = app_id;
        this.group_id = group_id;
        // Handles each token change the SDK reports once tracking starts in the create event.
        vkAccessTokenTracker = new VKAccessTokenTracker() {
            @Override
            public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
                Logger.debug(TAG, "VK access token:\noldToken: %s\nnewToken: %s", oldToken, newToken);

                // A null new token means there is no session: the profile is cleared and
                // LoginFailed is sent.
                if (newToken == null) {
                    vkLoginFailed();
                } else {
                    // The token is saved before the profile request, so init can find it on a
                    // later start even if that request fails.
                    newToken.saveTokenToSharedPreferences(Vkontakte.this.activity, TOKEN_KEY);

                    // With no user ids given, users.get answers for the token's owner, so the
                    // result describes the logged-in user.
                    VKRequest request = VKApi.users().get(VKParameters.from(VKApiConst.FIELDS, FIELD_UID + "," + FIELD_FIRST_NAME + "," + FIELD_LAST_NAME + "," + FIELD_PHOTO_200));
                    request.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            Logger.debug(TAG, "onVKAccessTokenChanged(): response = %s", response.responseString);

                            // The names come from the first parsed user, but the id comes from the
                            // raw JSON, e.g. uid 12345 becomes "12345".
                            VKApiUserFull user = ((VKList<VKApiUserFull>) response.parsedModel).get(0);
                            try {
                                Vkontakte.this.userId = response.json.getJSONArray(FIELD_RESPONSE).getJSONObject(0).getInt(FIELD_UID) + "";
                            } catch (JSONException e) {
                                Logger.error(TAG, e.getMessage(), e);
                                // The return skips the names, the saving and the completed report,
                                // so a bad id never leaves a partial login.
                                vkLoginFailed();
                                return;
                            }
                            Vkontakte.this.first_name = user.first_name;
                            Vkontakte.this.last_name = user.last_name;
                            Vkontakte.this.photo = user.photo_200;
                            // Stored before LoginCompleted is sent; saveUserId throws unless this
                            // callback runs on the UI thread.
                            saveUserId();
                            vkLoginCompleted();
                        }

                        @Override
                        public void onError(VKError error) {
                            Logger.error(TAG, "onVKAccessTokenChanged(): %s", error);
                            vkLoginFailed();
                        }
                    });
                }
            }
        };

        // Registered for four event ids, but onEvent handles only the activity result and create.
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME, this);
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_DESTROY, this);
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_RESUME, this);
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_CREATE, this);
    }

    public void onEvent(int eventId, Object eventParam) {
        switch (eventId) {
            // activity result
            case CommonEvents.MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME:
                // Only this case reads the parameter, so it must be an ActivityResult for this
                // event id.
                ActivityResult activityResult = (ActivityResult) eventParam;
                // On success only the token is saved here; loading the profile and reporting
                // completion happen in the token tracker.
                VKSdk.onActivityResult(activityResult.getRequestCode(), activityResult.getResultCode(), activityResult.getData(), new VKCallback<VKAccessToken>() {
                    @Override
                    public void onResult(VKAccessToken res) {
                        Logger.debug(TAG, "VKSdk.onActivityResult");
                        res.saveTokenToSharedPreferences(activity, TOKEN_KEY);
                    }

                    @Override
                    public void onError(VKError error) {
                        if (error != null) {
                            Logger.error(TAG, "VKSdk.onActivityResult: error = %s\nReason: %s", error.errorMessage, error.errorReason);
                        } else {
                            Logger.error(TAG, "VKSdk.onActivityResult: error = NULL");
                        }
                        vkLoginFailed();
                    }
                });
                break;

            // SDK initialization
            case CommonEvents.MAIN_ACTIVITY_ON_CREATE:
                Logger.debug(TAG, "Custom initializing VK...");

                // A -1 resource only logs a warning: initialization still uses app_id from the
                // constructor, which must parse as an int or NumberFormatException is thrown.
                if (activity.getResources().getInteger(R.integer.com_vk_sdk_AppId) == -1)
                    Logger.warning(TAG, "com_vk_sdk_AppId not set!");

                // The tracker starts only here, so no token change is handled before the create
                // event.
                vkAccessTokenTracker.startTracking();
                VKSdk.customInitialize(activity, Integer.parseInt(app_id), CURRENT_VERSION);
                Logger.debug(TAG, "Initializing VK done");
                break;
        }
    }


    @EngineCallback
    public void init() {
        // Posted to the UI thread because getSavedUserId throws anywhere else.
        EngineHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                VKAccessToken token = VKAccessToken.tokenFromSharedPreferences(activity, TOKEN_KEY);
                // A missing or expired token leaves loggedIn false and the profile untouched;
                // OnInitCompleted is sent in both cases.
                if (token != null && !token.isExpired()) {
                    Vkontakte.this.loggedIn = true;
                    getSavedUserId();
                }
                onVkInitCompleted();
            }
        });
    }

    private void onVkInitCompleted() {
        Logger.debug(TAG, "onVkInitCompleted");
        EngineHelper.sendMessageVK("OnInitCompleted", "");
    }

    private void vkLoginCompleted() {
        Logger.debug(TAG, "vkLoginCompleted");
        this.loggedIn = true;
        EngineHelper.sendMessageVK("LoginCompleted", "");
    }

    private void vkLoginFailed() {
        Logger.debug(TAG, "vkLoginFailed");
        // Values become null rather than empty; isLoggedIn treats both as logged out.
        this.loggedIn = false;
        this.userId = null;
        this.first_name = null;
        this.last_name = null;
        this.photo = null;
        EngineHelper.sendMessageVK("LoginFailed", "");
    }

    private void getSavedUserId() {
        // checkArgument throws IllegalArgumentException when called off the UI thread.
        Preconditions.checkArgument(Util.isUiThread());
        SharedPreferences sharedPreferences = activity.getSharedPreferences(SHARED_PREFERENCES, 0);
        // Missing keys give empty strings, so a token without a saved profile still reads as
        // logged out in isLoggedIn.
        this.userId = sharedPreferences.getString(USER_ID, "");
        this.first_name = sharedPreferences.getString(USER_FIRST_NAME, "");
        this.last_name = sharedPreferences.getString(USER_LAST_NAME, "");
        this.photo = sharedPreferences.getString(USER_PHOTO, "");
    }

    private void saveUserId() {
        Preconditions.checkArgument(Util.isUiThread());
        SharedPreferences sharedPreferences = activity.getSharedPreferences(SHARED_PREFERENCES, 0);
        // apply writes in the background and reports no errors to the caller.
        sharedPreferences.edit().putString(USER_ID, this.userId).putString(USER_FIRST_NAME, this.first_name).putString(USER_LAST_NAME, this.last_name).putString(USER_PHOTO, this.photo).apply();
    }

    @EngineCallback
    public boolean isLoggedIn() {
        // Needs both the flag and a non-empty id. For example, a valid token with no saved profile
        // gives loggedIn true and userId "", so this returns false.
        return this.loggedIn && this.userId != null && !this.userId.isEmpty();
    }

    @EngineCallback
    public void logIn() {
        EngineHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                // An existing session skips the SDK screen and reports LoginCompleted at once;
                // otherwise the result comes back through onEvent and the token tracker.
                if (isLoggedIn()) {
                    vkLoginCompleted();
                } else {
                    VKSdk.login(activity, SCOPE);
                }
            }
        });
    }

    @EngineCallback
    public void logOut() {
        // The fields are cleared at once on the calling thread, so isLoggedIn is already false
        // before the SDK logout and token removal run on the UI thread.
        userId = null;
        first_name = null;
        last_name = null;
        photo = null;
        loggedIn = false;
        EngineHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                VKSdk.logout();
                VKAccessToken.removeTokenAtKey(activity, TOKEN_KEY);
            }
        });
    }

    @EngineCallback
    public String getUser() {
        // Uses the same keys as each friend entry in getAppUsingFriends, with middle_name always
        // empty; put failures are only printed, and the JSON built so far is still returned.
        JSONObject user = new JSONObject();
        try {
            user.put(FIELD_FIRST_NAME, first_name);
            user.put(FIELD_LAST_NAME, last_name);
            user.put("middle_name", "");
            user.put("id", userId);
            user.put("img_url", photo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user.toString();
    }

    @EngineCallback
    public void getAppUsingFriends() {
        // friends.getAppUsers gives only the ids of the friends who use the app, so users.get adds
        // their fields, in one execute request; with no such friend the list is empty, as
        // users.get without ids would give the user himself.
        VKRequest request = new VKRequest("execute", VKParameters.from("code", "var ids = API.friends.getAppUsers(); if (ids.length == 0) { return []; } "
                + "return API.users.get({\"user_ids\": ids, \"" + VKApiConst.FIELDS + "\": \"" + FIELD_UID + "," + FIELD_FIRST_NAME + "," + FIELD_LAST_NAME + "," + FIELD_PHOTO_200 + "\"});"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // Each entry of the response array maps to one engine entry. An empty array sends
                // "[]" with FriendsUsingAppListCompleted, while any missing field or wrong type
                // drops the whole list and sends FriendsUsingAppListFailed.
                try {
                    Logger.verbose(TAG, "JSON Response:\n%s", response.json);
                    JSONArray friendsArray = response.json.getJSONArray(FIELD_RESPONSE);
                    JSONArray jsonFriends = new JSONArray();
                    for (int i = 0; i < friendsArray.length(); i++) {
                        JSONObject responseObject = friendsArray.getJSONObject(i);
                        String f_firstName = responseObject.getString(FIELD_FIRST_NAME);
                        String f_lastName = responseObject.getString(FIELD_LAST_NAME);
                        String f_photoUrl = responseObject.getString(FIELD_PHOTO_200);
                        // The id is read as an int and turned into a string, as for the current
                        // user.
                        String f_id = responseObject.getInt(FIELD_UID) + "";
                        JSONObject jsonOut = new JSONObject();
                        jsonOut.put(FIELD_FIRST_NAME, f_firstName);
                        jsonOut.put(FIELD_LAST_NAME, f_lastName);
                        jsonOut.put("middle_name", "");
                        jsonOut.put("id", f_id);
                        jsonOut.put("img_url", f_photoUrl);
                        jsonFriends.put(jsonOut);
                    }
                    EngineHelper.sendMessageVK("FriendsUsingAppListCompleted", jsonFriends.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    EngineHelper.sendMessageVK("FriendsUsingAppListFailed", "");
                }
            }

            @Override
            public void onError(VKError error) {
                Logger.debug(TAG, "getAppUsingFriends(): onError(): %s", error);

                // Error code 5 ends the session both locally and in the SDK and reports
                // LoginFailed instead of a friends failure; any other code sends
                // FriendsUsingAppListFailed.
                if (error.errorCode == 5) {
                    logOut();
                    vkLoginFailed();
                } else {
                    EngineHelper.sendMessageVK("FriendsUsingAppListFailed", "");
                }
            }
        });
    }

    @EngineCallback
    public void subscribe() {
        // Joins the group given to the constructor; the engine learns only success or failure,
        // with an empty payload.
        VKRequest request = VKApi.groups().join(VKParameters.from("group_id", group_id));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                EngineHelper.sendMessageVK("SubscribeCompleted", "");
            }

            @Override
            public void onError(VKError error) {
                Logger.debug(TAG, "subscribe(): onError(): %s", error);
                EngineHelper.sendMessageVK("SubscribeFailed", "");
            }
        });
    }
}
