/*
 * Wraps the platform vibrator service to report whether vibration can be used and to play one
 * short buzz of fixed length. The service is looked up lazily and kept once found. On Android O
 * and later the type constant becomes the amplitude of a one-shot effect; earlier versions only
 * take a duration, so every non-zero type feels the same there.
 */
package com.ixtenix.system.feature.vibrate;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.IntDef;
import android.support.v4.content.PermissionChecker;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.system.feature.SystemFeature;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VibrateSystemFeature implements SystemFeature {

    private static final String TAG = VibrateSystemFeature.class.getSimpleName();
    public static final int NO_VIBRATE = 0;
    /**
     * VibrationEffect amplitudes run up to 255; LITE and MEDIUM are one and two thirds of that.
     */
    public static final int LITE = 85;
    public static final int MEDIUM = 170;
    public static final int HEAVY = 255;

    @IntDef({
            NO_VIBRATE,
            LITE,
            MEDIUM,
            HEAVY
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface VibrationType {
    }

    /**
     * Milliseconds, on both the effect path and the older duration-only path.
     */
    private static final long DEFAULT_VIBRATION_DURATION = 50;

    private Vibrator vibrator;
    private final Context context;

    public VibrateSystemFeature(Context context) {
        this.context = context;
    }

    public void vibrate(@VibrationType int type) {
        Vibrator vibrator = getVibrator();
        if (vibrator == null) {
            Logger.warning(TAG, "Unable to get vibrator system service");
            return;
        }

        // NO_VIBRATE must return here: createOneShot rejects an amplitude of 0, so cancel stops
        // any running vibration instead.
        if (type == NO_VIBRATE) {
            vibrator.cancel();
            return;
        }

        // VibrationEffect exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(DEFAULT_VIBRATION_DURATION, type));
        } else {
            vibrator.vibrate(DEFAULT_VIBRATION_DURATION);
        }
    }

    @Override
    public boolean hasFeature() {
        Vibrator vibrator = getVibrator();
        // True only with the service, vibrator hardware and a granted VIBRATE permission.
        // Context.checkSelfPermission needs API 23, so older versions go through the support
        // PermissionChecker.
        return vibrator != null && vibrator.hasVibrator()
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? context.checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED
                : PermissionChecker.checkSelfPermission(context, Manifest.permission.VIBRATE) == PermissionChecker.PERMISSION_GRANTED);
    }

    private Vibrator getVibrator() {
        // A null lookup is not kept, so the next call tries again.
        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        return vibrator;
    }
}
