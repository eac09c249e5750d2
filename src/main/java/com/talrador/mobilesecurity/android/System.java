package com.talrador.mobilesecurity.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device facts the app sends to its servers: the device ids, emulator and network state.
 */
public class System {
    private static System sharedInstance;
    private final Context context;

    private System(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized System getInstance(Context context) {
        if (sharedInstance == null) sharedInstance = new System(context);
        return sharedInstance;
    }

    /** ANDROID_ID, the hardware id of registrations. */
    public String getNewDeviceid() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The old id: the telephony id where allowed, else ANDROID_ID; null if both fail. */
    @SuppressWarnings("deprecation")
    public String getDeviceId() {
        String deviceID = null;
        try {
            boolean tablet = (context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            if (!tablet && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceID = tm.getDeviceId();
            }
            if (deviceID == null) deviceID = getNewDeviceid();
        } catch (Exception e) {
            // no id
        }
        return deviceID;
    }

    public boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.contains("sdk")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }

    @SuppressWarnings("deprecation")
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
