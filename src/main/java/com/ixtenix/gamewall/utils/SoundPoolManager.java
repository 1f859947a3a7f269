/*
 * Process-wide holder for the click sound. initialize must run before getInstance, which returns
 * null until then.
 */
package com.ixtenix.gamewall.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Plays the wall's click sound (the system key click) unless the game turned sound off (preference
 * "soundEnabled").
 */
public class SoundPoolManager {

    private static SoundPoolManager instance;

    private final Context context;

    private SoundPoolManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void initialize(Context context) {
        // A second call replaces the instance with one built from the new context.
        instance = new SoundPoolManager(context);
    }

    public static SoundPoolManager getInstance() {
        return instance;
    }

    public void playClickSound() {
        // The preference is read on every click, so a change applies to the next click. It
        // defaults to true, so sound plays when the preference was never set.
        if (CommonUtils.getBooleanPreference(context, "soundEnabled", true)) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    }
}
