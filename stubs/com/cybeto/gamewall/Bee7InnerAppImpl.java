package com.cybeto.gamewall;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.cybeto.gamewall.interfaces.Bee7InnerApp;

import java.util.concurrent.Callable;

/**
 * Stand-in for the Bee7 SDK's local app entry: a mini game (opened through its callable) or the
 * vault with its keys and time.
 */
public class Bee7InnerAppImpl extends LocalAppOffer implements Bee7InnerApp {

    private final Callable<Boolean> onClick;
    private final boolean active;
    private final int amount;
    private final String currency;
    private int remainingTime;
    private String activeInnerApp;
    private boolean opened;
    private boolean vault;
    private int requiredKey;
    private int currentKey;

    public Bee7InnerAppImpl(String id, Drawable icon, String name, Callable<Boolean> onClick, boolean active,
                            int amount, String currency) {
        super(id, icon, name);
        this.onClick = onClick;
        this.active = active;
        this.amount = amount;
        this.currency = currency;
    }

    public static Bee7InnerApp create(String id, Resources resources, int iconResId, String name, Callable<Boolean> onClick,
                                      int remainingTime, String activeInnerApp, boolean opened, boolean vault,
                                      int requiredKey, int currentKey) {
        Bee7InnerAppImpl app = new Bee7InnerAppImpl(id, resources.getDrawable(iconResId), name, onClick, false, 0, null);
        app.remainingTime = remainingTime;
        app.activeInnerApp = activeInnerApp;
        app.opened = opened;
        app.vault = vault;
        app.requiredKey = requiredKey;
        app.currentKey = currentKey;
        return app;
    }

    public String getActiveInnerApp() {
        return activeInnerApp;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public long getAmount() {
        return amount;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public boolean isFree() {
        return true;
    }

    @Override
    public long getCoolDownT() {
        return remainingTime * 1000L;
    }
}
