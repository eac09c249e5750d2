package com.TalraDor.common;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

/**
 * Lifecycle metrics: logs each activity's start, resume, pause and stop, with the time the
 * activity spent in the foreground when it is paused.
 */
public class AppMetrics {
    private static final String TAG = "AppMetrics";
    private static AppMetrics instance;
    private long resumedAt;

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
        resumedAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "resume " + activity.getClass().getSimpleName());
    }

    public void onPause(Activity activity) {
        Log.i(TAG, "pause " + activity.getClass().getSimpleName() + " after "
                + (SystemClock.elapsedRealtime() - resumedAt) + " ms in the foreground");
    }

    public void onStop(Activity activity) {
        Log.i(TAG, "stop " + activity.getClass().getSimpleName());
    }
}
