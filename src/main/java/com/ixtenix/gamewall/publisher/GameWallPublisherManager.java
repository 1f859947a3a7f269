/*
 * Connects the host app's soft-view framework and event bus to a GameWallImpl that does the actual
 * game wall work. Options such as local minigames, test vendor id and the views interface are
 * stored first and only reach the wall when startPublisher builds it. A promo configuration given
 * before then is held and applied at that point. After start, main-activity lifecycle and age-gate
 * events from the bus are passed on to the wall. The wall's callbacks update availability and
 * visibility, and rewards go to the supplied RewardInterface, while subclasses decide through
 * hideView how the soft view is removed.
 */
package com.ixtenix.gamewall.publisher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.cybeto.gamewall.Bee7InnerAppImpl;
import com.cybeto.gamewall.GameWallImpl;
import com.cybeto.gamewall.interfaces.Bee7GameWallManager;
import com.cybeto.gamewall.interfaces.Bee7GameWallViewsInterface;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class GameWallPublisherManager extends AbstractSoftViewHelper implements EventListener, Bee7GameWallManager {

    public static final int SOFT_VIEW_ID = 19873568;

    private static String TAG = GameWallPublisherManager.class.getSimpleName();

    public interface RewardInterface {
        public void giveReward(Reward reward);
    }

    private boolean debugMode = false;
    private GameWallImpl gameWall;
    /**
     * Written only by onAvailableChange and read by canShowInternal, so it stays false until the
     * wall reports availability.
     */
    private boolean available;
    private boolean appInChildmode = false;
    private RewardInterface rewardInterface;
    private EventBus eventBus;
    private boolean gameWallVisible;
    /**
     * Holds a promo configuration received before the wall exists; only the last value given
     * before startPublisher is kept and applied.
     */
    private String promoConfiguration = null;
    private List<Bee7InnerAppImpl> localMinigames;
    private String testVendorId;
    private Activity activity;
    private ViewGroup placeholderViewGroup;
    private Bee7GameWallViewsInterface bee7GameWallViewsInterface;

    public GameWallPublisherManager(Activity act, ViewGroup placeholderViewGroup) {
        activity = act;
        this.placeholderViewGroup = placeholderViewGroup;
        available = false;
        gameWallVisible = false;
    }

    /**
     * Must run after setLocalMinigames, setTestVendorId and setBee7GameWallViewsInterface, since
     * those values are read only here; the listeners are registered only when a bus is supplied,
     * so with a null bus lifecycle events never reach the wall.
     */
    public void startPublisher(String apiKey, String apiSecret, EventBus eventBus, RewardInterface rewardInterface) {
        this.rewardInterface = rewardInterface;
        this.eventBus = eventBus;

        // Copied element by element because a List<Bee7InnerAppImpl> cannot be passed where a
        // List<AppOffer> is expected, even though each element is an AppOffer.
        List<AppOffer> offers = new ArrayList<AppOffer>();
        if (this.localMinigames != null) {
            for (AppOffer offer : localMinigames) {
                offers.add(offer);
            }
        }

        // TextUtils.isEmpty is true for both null and "", and in that branch the wall is built
        // without a key and without the test vendor id.
        if (TextUtils.isEmpty(apiKey)) {
            Logger.warn(TAG, "Gamewall publisher API key empty. Probably Amazon built");
            gameWall = new GameWallImpl(activity, this, offers);
        } else {
            gameWall = new GameWallImpl(activity, this, apiKey, this.testVendorId, offers);
        }

        if (promoConfiguration != null) {
            gameWall.updatePromoConfiguration(promoConfiguration);
        }

        if (eventBus != null) {
            eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_RESUME, this);
            eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_PAUSE_UNDER_SOFT_PAUSE, this);
            eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_PAUSE, this);
            eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_DESTROY, this);
            eventBus.addListener(CommonEvents.AGE_GATE_RESULT, this);
        }

        // The setter does not forward to an existing wall, so a views interface set after
        // startPublisher has no effect.
        if (bee7GameWallViewsInterface != null) {
            gameWall.setBee7GameWallViewsInterface(bee7GameWallViewsInterface);
        }

        // Checks the launching intent for claim data right away; onEvent repeats this on each
        // resume.
        gameWall.checkForClaimData(activity.getIntent());
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public List<Bee7InnerAppImpl> getLocalMinigames() {
        return localMinigames;
    }

    public void setLocalMinigames(List<Bee7InnerAppImpl> localMinigames) {
        this.localMinigames = localMinigames;
    }

    public String getTestVendorId() {
        return testVendorId;
    }

    public void setTestVendorId(String testVendorId) {
        this.testVendorId = testVendorId;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isAppInChildmode() {
        return appInChildmode;
    }

    public void setAppInChildmode(boolean appInChildmode) {
        this.appInChildmode = appInChildmode;
    }

    public void onGameWallButtonImpression() {
        // Like the other guarded setters, a call made before startPublisher is dropped, not
        // queued.
        if (gameWall != null) {
            gameWall.onGameWallButtonImpression();
        }
    }

    /**
     * Unlike the setters these have no null guard and need startPublisher to have run first.
     */
    public Bitmap getAppOfferIcon(String url) {
        return gameWall.getAppOfferIcon(url);
    }

    public Bitmap getAppOfferIcon(Reward reward) {
        return gameWall.getAppOfferIcon(reward);
    }

    public void setAgeGate(boolean enabled) {
        if (gameWall != null) {
            gameWall.setAgeGate(enabled);
        }
    }

    public void setAgeGate(boolean enabled, int yearOfBirth) {
        if (gameWall != null) {
            gameWall.setAgeGate(enabled, yearOfBirth);
        }
    }

    public void setUserGender(int gender) {
        if (gameWall != null) {
            gameWall.setUserGender(gender);
        }
    }

    public void setTestVariant(String testVariant) {
        if (gameWall != null) {
            gameWall.setTestVariant(testVariant);
        }
    }

    /**
     * Debug mode always allows showing; otherwise the wall's availability decides, with more than
     * one local minigame as a fallback. Example: not debug, unavailable, two minigames gives true,
     * while one minigame gives false.
     */
    @Override
    protected boolean canShowInternal() {
        boolean show = false;
        if (debugMode) {
            show = true;
            return show;
        }

        show = available;
        if (!show) {
            if (localMinigames != null && localMinigames.size() > 1) {
                show = true;
            }
        }

        return show;
    }

    @Override
    protected void showInternal() {
        if (gameWall != null) {
            gameWall.show(activity);
        }
    }

    /**
     * Depth counter that keeps hideInternal from running again while gameWall.hide() is still on
     * the same call chain.
     */
    private int reentered;

    @Override
    protected void hideInternal() {
        if (reentered != 0) {
            return;
        }
        reentered++;
        // The finally block resets the counter even if hide() throws, so later hides are not
        // blocked for good.
        try {
            if (gameWall != null) {
                gameWall.hide();
            }
        } finally {
            reentered--;
        }
    }

    @Override
    protected void cancelInternal() {
        // Cancelling uses the subclass's hideView path, not hideInternal directly.
        hideView();
    }

    @Override
    protected boolean onBackPressedInternal() {
        if (gameWall != null) {
            return gameWall.onBackPressed();
        } else {
            return false;
        }
    }

    @Override
    public boolean onGameWallWillClose() {
        return true;
    }

    @Override
    public void onGiveReward(Reward reward) {
        if (rewardInterface != null) {
            rewardInterface.giveReward(reward);
        }
    }

    @Override
    public void onAvailableChange(boolean available) {
        // Stored before the event fires, so a listener that calls canShow while handling it
        // already sees the new value.
        this.available = available;
        if (eventBus != null) {
            // Broadcasts the new availability on the bus with the Boolean as its parameter.
            eventBus.fireEvent(12001, available);
        }
    }

    @Override
    public void onReportingId(String reportingId, long timestamp) {
    }

    @Override
    public void onVisibleChange(boolean visible, boolean visibleChanged) {
        // Only real changes matter: on a change to hidden the flag is cleared and the subclass
        // removes the view, on a change to shown only the flag is set.
        if (visibleChanged && !visible) {
            gameWallVisible = false;
            hideView();
        } else if (visibleChanged && visible) {
            gameWallVisible = true;
        }
    }

    public abstract void hideView();

    /**
     * Both pause events pause the wall in the same way, and resume first rechecks the current
     * intent for claim data before resuming. For the age-gate event the parameter must be a
     * non-null Boolean, since unboxing null throws.
     */
    @Override
    public void onEvent(int eventId, Object paramsObject) {
        switch (eventId) {
        case CommonEvents.MAIN_ACTIVITY_ON_RESUME:
            if (gameWall != null) {
                gameWall.checkForClaimData(activity.getIntent());
                gameWall.resume();
            }
            break;
        case CommonEvents.MAIN_ACTIVITY_ON_PAUSE_UNDER_SOFT_PAUSE:
        case CommonEvents.MAIN_ACTIVITY_ON_PAUSE:
            if (gameWall != null) {
                gameWall.pause();
            }
            break;
        case CommonEvents.MAIN_ACTIVITY_ON_DESTROY:
            if (gameWall != null) {
                gameWall.destroy();
            }
            break;
        case CommonEvents.AGE_GATE_RESULT:
            if (gameWall != null) {
                gameWall.setAgeGate((Boolean) paramsObject, FunNetworks.getAgeGateYearOfBirth(activity));
            }
            break;
        }
    }

    public boolean isGameWallVisible() {
        return gameWallVisible;
    }

    public GameWallImpl getGameWall() {
        return gameWall;
    }

    public void setBee7GameWallViewsInterface(Bee7GameWallViewsInterface bee7GameWallViewsInterface) {
        this.bee7GameWallViewsInterface = bee7GameWallViewsInterface;
    }

    protected boolean startingMinigame() {
        return gameWall != null && gameWall.startingMinigame();
    }

    /**
     * Applied directly once the wall exists; before that it is stored for startPublisher.
     */
    public void updatePromoConfiguration(String promoConfiguration) {
        if (gameWall != null) {
            gameWall.updatePromoConfiguration(promoConfiguration);
        } else {
            this.promoConfiguration = promoConfiguration;
        }

    }

    @Override
    public boolean canShow() {
        // An enabled subscription bundle blocks showing before any of the base class checks run.
        if (FunNetworks.isSubscriptionBundleEnabled()) {
            return false;
        }

        return super.canShow();
    }

}
