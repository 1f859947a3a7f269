package com.cybeto.gamewall;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cybeto.gamewall.interfaces.Bee7InnerApp;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferDefaultIconListener;

import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Stand-in for the Bee7 SDK's local app entry: a mini game (opened through its callable) or the
 * vault with its keys and time.
 */
public class Bee7InnerAppImpl implements Bee7InnerApp {

    private final String id;
    private final Drawable icon;
    private final String name;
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
        this.id = id;
        this.icon = icon;
        this.name = name;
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

    public String getId() {
        return id;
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

    @Override
    public String getVideoUrl() {
        return null;
    }

    @Override
    public String getCreativeUrl() {
        return null;
    }

    @Override
    public String getLocalizedName() {
        return name;
    }

    @Override
    public double getUserRating() {
        return 0;
    }

    @Override
    public URL getIconUrl(IconUrlSize size) {
        return null;
    }

    @Override
    public void getDefaultIconBitmap(Context context, IconUrlSize size, AppOfferDefaultIconListener listener) {
        Bitmap bitmap = icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
        listener.onDefaultIcon(bitmap);
    }
}
