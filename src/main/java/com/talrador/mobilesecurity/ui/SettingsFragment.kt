/*
 * Builds the settings screen from the XML resource named settings_preferences and stores its
 * values in the private shared-preferences file "AppSettings".
 */
package com.talrador.mobilesecurity.ui

import android.content.Context.MODE_PRIVATE
import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.talrador.mobilesecurity.R

class SettingsFragment  : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val prefFileName = "AppSettings"
        // This has to be set before setPreferencesFromResource so that the preferences bind to
        // AppSettings.
        preferenceManager.sharedPreferencesName = prefFileName
        preferenceManager.sharedPreferencesMode = MODE_PRIVATE

        // The name is resolved in the package that owns R.layout.dashboard_menu. getIdentifier
        // returns 0 when no such resource exists, and then the screen stays empty.
        val fileLayoutId = this.resources.getIdentifier(
            "settings_preferences", "xml",
            resources.getResourcePackageName(R.layout.dashboard_menu)
        )
        if (fileLayoutId > 0) {
            setPreferencesFromResource(fileLayoutId, rootKey)
        }
    }
}
