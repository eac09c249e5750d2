/*
 * Base activity that sets a layout with header and footer fragment slots, optionally colours the
 * status bar from the brand stored in PrefManager, and ties screen capture to a stored preference.
 * saveConfigData is the entry point for server config. It records brand, member id and feature
 * flags in PrefManager. When a config URL is given, it builds a query URL with
 * getACXUrlWithQueryParameters and passes it to downloadACXConfig. That method runs
 * saveToInternalStorage in the background and logs the result on the main thread.
 */
package com.talrador.mobilesecurity.framework

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.core.MSAppCompatActivity
import com.talrador.mobilesecurity.ui.DashboardFooterFragment
import com.talrador.mobilesecurity.ui.DashboardHeaderFragment

import java.net.URL
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

open class MSBaseActivity : MSAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        // The status bar colour is set only when AppConfig enables dynamic branding.
        if (AppConfig.getInstance().dynamicBrandEnabled)
            setStatusBarColour()

        // After recreation the fragment manager restores tagged fragments, so this tag lookup
        // chooses between adding a fresh header and re-attaching the restored one. This keeps a
        // second header from being stacked in the same container.
        val dashboardHeaderFragment = supportFragmentManager.findFragmentByTag("header_frag")

        if (dashboardHeaderFragment == null) {
            Log.d("FRAGMENT", "Frag is null, createing a new instance")
            supportFragmentManager.inTransaction {
                add(
                    com.generaliglobalassistance.mobileprotection.R.id.topHeaderFragmentLayout,
                    DashboardHeaderFragment(),
                    "header_frag"
                )
            }
        } else {
            Log.d("FRAGMENT", "Frag is null, replacing a new instance")
            supportFragmentManager.inTransaction {
                replace(
                    com.generaliglobalassistance.mobileprotection.R.id.topHeaderFragmentLayout,
                    dashboardHeaderFragment,
                    "header_frag"
                )
            }
        }
        // Same add-or-replace step for the footer, under its own tag.
        val dashboardFooterFragment = supportFragmentManager.findFragmentByTag("footer_frag")
        if (dashboardFooterFragment == null) {
            Log.d("FRAGMENT", "Frag is null, createing a new instance")
            supportFragmentManager.inTransaction {
                add(
                    com.generaliglobalassistance.mobileprotection.R.id.footerFragmentLayout,
                    DashboardFooterFragment(),
                    "footer_frag"
                )
            }
        } else {
            Log.d("FRAGMENT", "Frag is null, replacing a new instance")
            supportFragmentManager.inTransaction {
                replace(
                    com.generaliglobalassistance.mobileprotection.R.id.footerFragmentLayout,
                    dashboardFooterFragment,
                    "footer_frag"
                )
            }
        }
    }

    /**
     * Returns true only when screenshot protection is off in PrefManager. The preference is read
     * twice, once for the log and once for the result.
     */
    override fun isScreenCaptureEnabled(): Boolean {
        Log.d(
            "SCREEN_PROTECTION",
            "Screen protection is turned ${if (PrefManager.getInstance(this).screenShotProtectionEnabled) {
                "on"
            } else {
                "off"
            }}"
        )
        return !PrefManager.getInstance(this).screenShotProtectionEnabled
    }

    /**
     * GONE removes the header container from layout entirely, while the fragment inside stays
     * attached.
     */
    fun hideHeader() {
        val topHeaderFragmentLayout = findViewById<FrameLayout>(R.id.topHeaderFragmentLayout)
        topHeaderFragmentLayout.visibility = View.GONE
    }

    fun hideFooter() {
        val bottomFooterFragmentLayout = findViewById<FrameLayout>(R.id.footerFragmentLayout)
        bottomFooterFragmentLayout.visibility = View.GONE
    }

    /**
     * Picks a brand-specific colour resource by name. For example, dynamicBrandId "7" looks up
     * colorPrimaryDark_7 in the given package.
     */
    private fun setStatusBarColour() {
        //get status bar colour from respective brand - colorPrimaryDark
        val colourName = "colorPrimaryDark_${PrefManager.getInstance(this).dynamicBrandId}"
        var colourId =
            resources.getIdentifier(colourName, "color", "com.generaliglobalassistance.mobileprotection")

        // getIdentifier returns 0 when no such resource exists, so an unknown brand falls back to
        // the plain colorPrimaryDark.
        if (colourId == 0) {
            colourId =
                resources.getIdentifier("colorPrimaryDark", "color", "com.generaliglobalassistance.mobileprotection")
        }
        // A status bar colour is only drawn once translucency is cleared and the window draws
        // system bar backgrounds, so these flags must be set before the colour.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        //apply for lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // statusBarColor exists only from Lollipop onward, hence the version check.
            window.statusBarColor = ContextCompat.getColor(this, colourId)
        }
    }

    /**
     * The download runs in GlobalScope.async on the default dispatcher, which keeps network work
     * off the main thread. The Main coroutine only awaits and logs, and no caller receives the
     * Boolean.
     */
    private fun downloadACXConfig(configUrl: String) {
        // The URL is built on the calling thread, so a malformed config_url throws
        // MalformedURLException out of saveConfigData.
        val httpsUrl = URL(configUrl)
        val deferred = GlobalScope.async {
            httpsUrl.saveToInternalStorage(this@MSBaseActivity)
        }

        GlobalScope.launch(Dispatchers.Main)
        {
            Log.d("JSON_CONFIG", "Before download")
            if (deferred.await()) {
                Log.d("JSON_CONFIG", "Config data downloaded successfully")
            } else {
                Log.d("JSON_CONFIG", "Error while downloading config data")
            }
        }
    }


    /**
     * ACX Url with the query params brand, member_id, os_type, os_version and app_version
     */
    private fun getACXUrlWithQueryParameters(acxUrl: String, configDataMap: HashMap<String, String>): String {
        // Values are concatenated verbatim without encoding. acxUrl "X" with brand "b1" and
        // member_id "m9" gives
        // X?brand=b1&member_id=m9&os_type=ANDROID&os_version=<SDK_INT>&app_version=2.7.0. A
        // missing map key appends the text "null".
        var finalAcxUrl: String = "${acxUrl}?"
        finalAcxUrl = "${finalAcxUrl}brand="
            .plus(configDataMap["brand"])

        finalAcxUrl = "${finalAcxUrl}&member_id="
            .plus(configDataMap["member_id"])

        finalAcxUrl = "${finalAcxUrl}&os_type="
            .plus("ANDROID")

        finalAcxUrl = "${finalAcxUrl}&os_version="
            .plus(Build.VERSION.SDK_INT)

        finalAcxUrl = "${finalAcxUrl}&app_version="
            .plus("2.7.0")

        return finalAcxUrl
    }

    /**
     * Save data to local cache
     */
    fun saveConfigData(configDataMap: HashMap<String, String>) {
        //pref manager instance
        val prefManager = PrefManager.getInstance(this)

        //set last check time
        prefManager.lastGetConfigCheckTime = System.currentTimeMillis()

        //save brand_id in prefs
        prefManager.dynamicBrandId = configDataMap["brand"].toString()

        //store the member Id in cache for later use
        prefManager.memberId = configDataMap["member_id"].toString()

        // Each flag changes only when its key is present. A JSONException, such as a non-boolean
        // "logout", skips the remaining keys but keeps those already stored, and the download
        // below still runs.
        try {
            // The JSON is read from the first_name entry. When that key is absent, toString gives
            // "null", JSONObject throws, and no flag changes.
            val androidConfigJsonObject = JSONObject(configDataMap["first_name"].toString())
            if (androidConfigJsonObject.has("logout")) {
                prefManager.showLogout = androidConfigJsonObject.getBoolean("logout")
            }
            if (androidConfigJsonObject.has("startUrl")) {
                prefManager.acUrl = androidConfigJsonObject.getString("startUrl")

            }
            if (androidConfigJsonObject.has("userAgentSuffix")) {
                prefManager.acUserAgent = androidConfigJsonObject.getString("userAgentSuffix")
            }
            // Feature flags sit in a nested androidConfig object and follow the same present-only
            // rule.
            if (androidConfigJsonObject.has("androidConfig")) {
                val androidObj = androidConfigJsonObject.getJSONObject("androidConfig")

                if (androidObj.has("browser")) {
                    prefManager.showBrowser = androidObj.getBoolean("browser")
                }

                if (androidObj.has("eVault")) {
                    prefManager.showEvault = androidObj.getBoolean("eVault")
                }
                if (androidObj.has("info")) {
                    prefManager.showInfo = androidObj.getBoolean("info")
                }
                if (androidObj.has("copynpaste")) {
                    prefManager.showCopynPaste = androidObj.getBoolean("copynpaste")
                }
                if (androidObj.has("antiPhishing")) {
                    prefManager.showAntiPhishing = androidObj.getBoolean("antiPhishing")
                }
                if (androidObj.has("systemKeyboard")) {
                    prefManager.showSystemKeyboard = androidObj.getBoolean("systemKeyboard")
                }
                if (androidObj.has("playProtect")) {
                    prefManager.showPlayProtect = androidObj.getBoolean("playProtect")
                }
                if (androidObj.has("rootDetection")) {
                    prefManager.showRootDetection = androidObj.getBoolean("rootDetection")
                }
                if (androidObj.has("devicePasscode")) {
                    prefManager.showDevicePasscode = androidObj.getBoolean("devicePasscode")
                }
            }
        } catch (e: JSONException) {
        }

        //download ACX Json file
        val acxJsonConfig = configDataMap["config_url"]
        // The download starts only for a non-empty config_url and after the prefs above are
        // written. It may later overwrite acUrl and acUserAgent with values from the downloaded
        // file.
        if (acxJsonConfig != null && acxJsonConfig.isNotEmpty()) {
            downloadACXConfig(getACXUrlWithQueryParameters(acxJsonConfig, configDataMap))
        }
    }
}
