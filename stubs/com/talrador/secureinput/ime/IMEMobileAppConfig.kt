/*
 * Stand-in for the secure keyboard's app config (the keyboard is an input method app of its own,
 * not part of this project). It holds what the app hands the keyboard: its root handler and
 * its branding id.
 */
package com.talrador.secureinput.ime

import android.content.Context

class IMEMobileAppConfig private constructor() {
    var deviceRootDetectionHandler: DeviceRootDetectionHandler? = null

    fun setDynamicBrandingId(context: Context, brand: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(BRAND_KEY, brand).apply()
    }

    companion object {
        private const val PREFS = "ime_config"
        private const val BRAND_KEY = "dynamic_branding_id"
        private val instance = IMEMobileAppConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
