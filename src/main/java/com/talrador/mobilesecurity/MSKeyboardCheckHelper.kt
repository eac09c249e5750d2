package com.talrador.mobilesecurity

import android.content.Context
import android.content.pm.ApplicationInfo
import android.provider.Settings
import android.util.Log

class MSKeyboardCheckHelper {
    companion object {
        private const val TAG = "MSKeyboardCheckHelper"
        /**
         * Consulted only for non-system IMEs, and only exact package names match.
         */
        private val imeWhiteList = listOf<String>("com.sec.android.inputmethod.beta", "com.google.android.inputmethod.latin")
        /**
         * True when the default IME is a system app, or is whitelisted and was installed by a
         * system-app installer. False in every other case.
         */
        @JvmStatic
        fun isSystemKeyboardInUse(context: Context):Boolean{

            // DEFAULT_INPUT_METHOD holds "package/class", so index 0 after the split is the IME
            // package.
            var allow:Boolean = false

            //get selected IME from preferences
            val selectedIME = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.DEFAULT_INPUT_METHOD
            ).split("/")

            //check whether the selected IME is part of system apps installed in ROM partition readonly
            var appInfo = context.getPackageManager().getApplicationInfo(selectedIME[0], 0)
            if(( appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0){
                allow = true;
                Log.d(TAG, "Selected IME is safe to use")

            } else{
                //IME is not packaged with OS ROM so verify which packages are supported as default
                // using white list - user selects any non OS provided IME to be default IME
                if(imeWhiteList.contains(appInfo.packageName)){
                    Log.d(TAG, "IME is whitelisted")

                    //check if package installer is an authorized trusted installer
                    val installer_package = context.getPackageManager()
                        .getInstallerPackageName(appInfo.packageName)
                    // A null installer means the installing source is not recorded, and the IME is
                    // treated as side loaded.
                    if(installer_package != null)
                    {
                        //check if installer is an system app
                        appInfo = context.getPackageManager().getApplicationInfo(installer_package, 0)
                        Log.d(TAG, "Selected IME is not side loaded")

                        // appInfo now describes the installer, not the IME. Only the installer's
                        // FLAG_SYSTEM decides here.
                        allow = (( appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0);
                        if(allow)
                            Log.d(TAG, "Selected IME is installed from OEM system installer")
                        else
                            Log.d(TAG, "Selected IME is installed from side loaded installer")
                    }
                    else
                    {
                        allow = false;
                        Log.d(TAG, "Selected IME is side loaded and not safe to use")
                    }
                } else{
                    allow = false;
                    Log.d(TAG, "Selected IME is not safe to use")
                }
            }
            return allow

        }
    }
}
