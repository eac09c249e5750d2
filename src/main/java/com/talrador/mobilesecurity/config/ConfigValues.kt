/*
 * Feature flags, brand and URL values sit in a companion object as compile-time constants. The one
 * function hands a brand ID to the secure-input keyboard's config singleton.
 */
package com.talrador.mobilesecurity.config

import android.content.Context
import com.android.inputmethod.latin.setup.SetupActivity
import com.talrador.secureinput.ime.IMEMobileAppConfig

class ConfigValues {
    companion object {
        /**
         * const values are inlined where they are used, so callers only see a changed value once
         * they are recompiled.
         */
        const val DASHBOARD_ENABLED  = true

        const val MEMBERSHIP_SUFFIX = ""

        const val USE_IMEI = true

        const val HAS_DEVICE_ADMIN = false

        const val LOCK_SERVICE_REQUIRED = false

        const val WIPE_SERVICE_REQUIRED = false

        const val PHISHLOCK_SERVICE_REQUIRED = false

        const val SHOW_FOOTER_IN_APPINFO_SCREEN = false

        const val SHOW_HEADER_IN_APPINFO_SCREEN = false

        const val FOOTER_LOGO_CLICKABLE = false

        const val ROOT_DETECTION_ALERT_NEEDED = true

        const val PARENTAL_CONTROL_REQUIRED = false

        const val USE_MOBILE_SERVER_FOR_PHISHING_CHECK = true

        /**
         * This holds the same value as AppConfig.brand, but the two are not linked, so changing
         * one does not change the other.
         */
        const val BRAND_ID = "g_generic"

        const val LOGIN_STYLE = 3

        const val PHISHING_PAGE_URL = "http://phisheye.vendor.example/sandbag/pt_test.php"

        const val EULA_REQUIRED = false

        const val INTRO_NEEDED = true

        const val PREFILL_DEVICE_NAME = true

        const val SHOW_MEMBERSHIP_ID = true

        const val SHOW_DMS_NOTIFICATION = true

        const val BOOKMARKS_MENU_SHOW_ICONS = false

        /**
         * This has to be a plain val because a Class reference cannot be a const.
         */
        val IME_SETUP_CLASS: Class<SetupActivity> = SetupActivity::class.java

        const val DYNAMIC_BRAND_ENABLED = true

        const val INTRO_STORED_IN_PREF = false

        const val BOOKMARKS_MENU_HOME_ITEM_REQUIRED = false

        const val BOOKMARKS_MENU_INFO_ITEM_REQUIRED = false

        const val SHOW_REGISTRATION_FAILURE_GENERIC_ADVANCED_MESSAGE = false

        const val UNIQUE_OHAMA_APPID = "<OHAMA_APP_ID>"

        // Debug flags
        const val DEBUG_SHOW_SCRAMBLED_TEXT = false
        const val DEBUG_SHOW_UNENCRYPTED_TEXT = false

        /**
         * Nothing is stored here; the context and brand are passed straight to the shared
         * IMEMobileAppConfig.
         */
        fun setIMEDynamicBrand(context: Context, brand: String) {
            IMEMobileAppConfig.getInstance().setDynamicBrandingId(context, brand)
        }
    }
}
