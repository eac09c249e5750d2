package com.talrador.mobilesecurity.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.talrador.mobilesecurity.config.MobileSecurityAppConfig;

/**
 * Device facts the app sends to its servers: the device ids, emulator and network state.
 */
public class System {
    private static System sharedInstance;
    private final Context context;

    /**
     * The application context is kept when one exists, so this long-lived singleton does not hold
     * on to an Activity.
     */
    private System(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance. The context argument
     * of later calls is ignored.
     */
    public static synchronized System getInstance(Context context) {
        if (sharedInstance == null) sharedInstance = new System(context);
        return sharedInstance;
    }

    /** ANDROID_ID, the hardware id of registrations. */
    public String getNewDeviceid() {
        return MobileSecurityAppConfig.getInstance().getNewDeviceId();
    }

    /** The old id: the telephony id where allowed, else ANDROID_ID; null if both fail. */
    public String getDeviceId() {
        return MobileSecurityAppConfig.getInstance().getDeviceID();
    }

    /**
     * A match on any one of these build strings counts as an emulator. A real device that reports
     * such a value is treated as one too.
     */
    public boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.contains("sdk")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }

    /**
     * getActiveNetworkInfo is deprecated. This returns false when the service is missing or no
     * network is active.
     */
    @SuppressWarnings("deprecation")
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
