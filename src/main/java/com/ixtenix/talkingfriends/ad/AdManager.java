/*
 * Presents the app's ad manager API, but nearly every operation does nothing or returns a fixed
 * value: there is no age gate, no full-page ad and no known ad height, and IS_FAKE is true. The
 * only live state is a static callback set by the constructor and a static ad-tracking flag.
 * isAdTrackingDisabled combines that flag with a stored preference read through the callback, so
 * an AdManager must be constructed before it is called.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.view.View;

import com.ixtenix.funnetworks.tracker.EventTracker;

import java.util.List;

public class AdManager extends CommonAdManager {

    public static String[] availableProviders = {"None available"};
    /**
     * These nested interfaces re-expose the AdInterfaces types and AdParams under AdManager, so
     * callers can name them through this class.
     */
    public interface FindContentIntercept extends AdInterfaces.FindContentIntercept {
    }

    public interface StartActivityIntercept extends AdInterfaces.StartActivityIntercept {
    }

    public interface OnBackPressedListener extends AdInterfaces.OnBackPressedListener {
    }

    public interface OnWindowFocusChangedListener extends AdInterfaces.OnWindowFocusChangedListener {
    }

    public interface Parameters extends AdParams {
    }

    public interface AdManagerCallback extends AdInterfaces.AdManagerCallback {
    }

    public final static boolean IS_FAKE = true;

    /**
     * Age gate states. getAgeGateState always reports AGE_GATE_NEVER_USED, and the setters ignore
     * the state they are given.
     */
    public final static int AGE_GATE_NEVER_USED = 0;
    public final static int AGE_GATE_PASSED = 1;
    public final static int AGE_GATE_FAILED = 2;
    public final static int AGE_GATE_CANCELLED = 3;

    public static List<String> s2sProviders;

    public AdManager(AdManagerCallback adManagerCallback, int activeAdViewId, int inactiveAdViewId) {
        super(adManagerCallback, activeAdViewId, inactiveAdViewId);
        // Stores the callback in a static field, so the most recently constructed instance's
        // callback is the one the static methods use.
        AdManager.adManagerCallback = adManagerCallback;
    }

    private static boolean adTrackingDisabled;

    public static void fitHeight(boolean f) {
    }

    private static AdManagerCallback adManagerCallback;

    public static AdManagerCallback getAdManagerCallback() {
        return adManagerCallback;
    }

    public static void setAdTrackingDisabled(boolean disabled) {
        adTrackingDisabled = disabled;
    }

    public static boolean getAdTrackingDisabled() {
        return adTrackingDisabled;
    }

    /**
     * True when either the persisted "adTrackingDisabled" preference or the in-memory flag is set;
     * either one alone is enough. Throws a NullPointerException if no AdManager has been
     * constructed, because adManagerCallback is still null.
     */
    public static boolean isAdTrackingDisabled() {
        if (adManagerCallback.getPreferences().getBoolean("adTrackingDisabled", false) || getAdTrackingDisabled()) {
            return true;
        } else {
            return false;
        }
    }

    public static int getAgeGateState(Activity activity) {
        return AGE_GATE_NEVER_USED;
    }

    public static int getAgeGateState() {
        return AGE_GATE_NEVER_USED;
    }

    public static void setAgeGateState(Activity activity, int state) {
    }

    public static void setAgeGateState(Activity activity, int state, int gender) {
    }

    public static boolean canUseOver13AdPositions() {
        return false;
    }

    public void registerAdLabelListener(AdInterfaces.AdLabelListener listener) {
    }

    public boolean canShowFullPageAd() {
        return false;
    }

    public boolean useCMAds() {
        return false;
    }

    public void setImpressionMetric(int metric) {
    }

    public void setClickMetric(int metric) {
    }

    public void setEventTracker(EventTracker tracker) {
    }

    public void setMarketSpecificGridString(String marketSpecificGridString) {
    }

    /**
     * Always -1, since this manager lays out no banner.
     */
    public int getAdHeightPX() {
        return -1;
    }

    public void setAdTypeDimension(int type) {
    }

    public void setAgeGateState(int state) {
    }

    public void setBannerDisabled(boolean disabled) {
    }

    public synchronized void setupAdProviders(String dimension, boolean fetchImmediate) {
    }

    public void setUnityAdManagerCallback(AdManagerCallback adManagerCallback) {
    }

    public synchronized void setupAdProviders() {
    }

    private void start() {

    }

    public void newSession() {

    }

    public void forceLoadNewAd() {

    }

    public void onLayout(int bottomLeftX, int bottomLeftY) {

    }

    public void showAds() {

    }

    public void hideAds() {

    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void onStop() {

    }

    public void term() {

    }

    void addAdView(View view) {

    }

    public void setGAWifiStateDimension(int state) {

    }
}
