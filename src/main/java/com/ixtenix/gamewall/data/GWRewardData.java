/*
 * A mini game item whose reward can be collected once per cooldown of getRemainingTime() seconds.
 * The time of the last collection is kept in the "rewardIcon" long preference. setRewardCollected
 * writes that time and starts the cooldown; checkAndSetActive reads it to decide whether the item
 * is active. While a cooldown runs, a Timer calls rewardCheck one second after it ends, on the
 * timer's own thread.
 */
package com.ixtenix.gamewall.data;

import android.content.Context;

import com.ixtenix.gamewall.utils.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class GWRewardData extends GWMiniGame {

    private Timer rewardTimer;
    /**
     * Run by the timer when the cooldown ends; no timer is scheduled while it is null.
     */
    private Callable<Void> rewardCheck;
    private long coolDownT;

    public GWRewardData() {
    }

    public void checkAndSetActive(Context context) {
        setActive(true);
        coolDownT = 0;

        // Cancels any earlier timer so that only one callback is pending.
        if (rewardTimer != null) {
            rewardTimer.cancel();
            rewardTimer = null;
        }

        long timestamp = CommonUtils.getLongPreference(context, "rewardIcon");
        // Example: remainingTime 3600 and a stamp 600 s old give seconds = 600. The item goes
        // inactive with coolDownT = 3,000,000 ms, and the check fires after 3,001,000 ms.
        long seconds = (System.currentTimeMillis() - timestamp) / 1000;

        if (seconds < getRemainingTime()) {
            setActive(false);
            setTimeStamp(timestamp);
            coolDownT = (getRemainingTime() - seconds) * 1000;

            if (rewardCheck != null) {
                rewardTimer = new Timer();
                rewardTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Exceptions from the callback are swallowed so that they do not escape
                        // the timer thread.
                        try {
                            if (rewardCheck != null) {
                                rewardCheck.call();
                            }
                        } catch (Exception e) {
                        }
                    }
                }, coolDownT + 1000);
            }
        }
    }

    public void setRewardCollected(Context context) {
        long timestamp = System.currentTimeMillis();

        CommonUtils.setLongPreference(context, "rewardIcon", timestamp);

        setTimeStamp(timestamp);
        setActive(false);
        coolDownT = getRemainingTime() * 1000;

        if (rewardTimer != null) {
            rewardTimer.cancel();
            rewardTimer = null;
        }

        if (rewardCheck != null) {
            rewardTimer = new Timer();
            rewardTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (rewardCheck != null) {
                            rewardCheck.call();
                        }
                    } catch (Exception e) {
                    }
                }
            }, coolDownT + 1000);
        }
    }

    @Override
    public void copyItem(GWBaseData baseData) {
        super.copyItem(baseData);
        this.setTimeStamp(((GWRewardData) baseData).getTimeStamp());
    }
}
