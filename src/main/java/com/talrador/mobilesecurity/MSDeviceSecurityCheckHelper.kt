/*
 * Answers two device checks from a Context: whether a secure lock is set, and whether installing
 * from unknown sources is allowed. Each method picks the platform call that matches the running
 * SDK level.
 */
package com.talrador.mobilesecurity

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.provider.Settings

class MSDeviceSecurityCheckHelper {

    companion object {
        @JvmStatic
        fun isDeviceProtected(context: Context):Boolean{
            val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // isDeviceSecure exists from API 23 (M), and older releases fall back to
            // isKeyguardSecure.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return km.isDeviceSecure
            }else {
                @Suppress("DEPRECATION")
                return km.isKeyguardSecure
            }
        }

        @JvmStatic
        @Throws(Settings.SettingNotFoundException::class)
        fun isAppInstallAllowedFromUknownSources(context: Context): Boolean{
            // From API 26 (O) the answer is this app's own install permission rather than a global
            // setting. Earlier levels read INSTALL_NON_MARKET_APPS, where only 1 means allowed,
            // and a missing setting throws SettingNotFoundException.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return context.packageManager.canRequestPackageInstalls()
            }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
                //get preference value for when app installed from unknown vendor.
                return (Settings.Secure.getInt(
                    context.contentResolver,
                    Settings.Secure.INSTALL_NON_MARKET_APPS) == 1);

            } else {
                @Suppress("DEPRECATION")
                return (Settings.Secure.getInt(
                    context.contentResolver,
                    Settings.Secure.INSTALL_NON_MARKET_APPS) == 1);
            }
        }
    }
}
