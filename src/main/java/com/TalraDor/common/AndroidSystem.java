package com.TalraDor.common;

import android.content.Context;

import com.talrador.mobilesecurity.core.MSRootCheckHelper;

import java.io.IOException;

/**
 * Static device utilities for code that has no Context at hand (root status) or only a Context.
 */
public class AndroidSystem {

    /**
     * The root heuristics of MSRootCheckHelper that need no Context (su, busybox and magisk in the
     * known folders, an Xposed hook, test keys, dangerous system properties). A device whose
     * properties cannot be read (no getprop) counts as not rooted by that heuristic.
     */
    public static boolean isRooted() {
        try {
            return MSRootCheckHelper.isDeviceTampered();
        } catch (IOException e) {
            // A heuristic that cannot read the device's state answers false, so a failed check
            // never blocks the caller and the device simply counts as not rooted.
            return false;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        return com.talrador.mobilesecurity.android.System.getInstance(context).isNetworkConnected();
    }
}
