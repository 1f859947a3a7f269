/*
 * Holds nothing but a public, static log tag string.
 */
package com.ixtenix.talkingfriends;

public class ActivityCallbacks {

    public static String TAG = "ActivityCallbacks";
}
