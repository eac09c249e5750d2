/*
 * Lazily created singleton that writes one info log line per activity lifecycle callback, tagged
 * with the activity's simple class name. It keeps no state beyond the instance, so which callbacks
 * reach it is up to the caller.
 */
package com.TalraDor.common;

import android.app.Activity;
import android.util.Log;

/**
 * Lifecycle metrics: logs each activity's start, resume, pause and stop.
 */
public class AppMetrics {
    private static final String TAG = "AppMetrics";
    private static AppMetrics instance;

    /**
     * Synchronized so that two threads calling it first cannot each create an instance.
     */
    public static synchronized AppMetrics getInstance() {
        if (instance == null) {
            instance = new AppMetrics();
        }
        return instance;
    }

    public void onStart(Activity activity) {
        Log.i(TAG, "start " + activity.getClass().getSimpleName());
    }

    public void onResume(Activity activity) {
        Log.i(TAG, "resume " + activity.getClass().getSimpleName());
    }

    public void onPause(Activity activity) {
        Log.i(TAG, "pause " + activity.getClass().getSimpleName());
    }

    public void onStop(Activity activity) {
        Log.i(TAG, "stop " + activity.getClass().getSimpleName());
    }
}
