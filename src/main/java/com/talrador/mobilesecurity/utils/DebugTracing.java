package com.talrador.mobilesecurity.utils;

import android.util.Log;

/**
 * The app's debug log: silent until DevModeAC switches it on.
 */
public class DebugTracing {
    /**
     * This is created eagerly when the class loads, so getInstance always returns the same object.
     */
    private static final DebugTracing sharedInstance = new DebugTracing();
    /**
     * Tracing starts off, and nothing in this class turns it off again.
     */
    private boolean enabled = false;

    public static DebugTracing getInstance() {
        return sharedInstance;
    }

    public void enableDebugTraces() {
        enabled = true;
    }

    public void SBLog(String tag, String message) {
        // String.valueOf turns a null message into "null".
        if (enabled) Log.d(tag, String.valueOf(message));
    }
}
