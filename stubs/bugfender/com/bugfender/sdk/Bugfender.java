package com.bugfender.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Bugfender remote logging SDK, which can't be had here (the only version served
 * lacks enableCrashReporting). It holds only the members the app calls: log lines go to
 * android.util.Log, and device keys are logged as lines of their own. Nothing is sent anywhere.
 */
public class Bugfender {
    private static final String TAG = "Bugfender";

    public static void init(Context context, String appKey, boolean debug) {
        Log.d(TAG, "init");
    }

    public static void enableCrashReporting() {
    }

    public static void setForceEnabled(boolean enabled) {
    }

    public static void forceSendOnce() {
    }

    public static void setDeviceString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    public static void setDeviceBoolean(String key, boolean value) {
        Log.d(TAG, key + " = " + value);
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
