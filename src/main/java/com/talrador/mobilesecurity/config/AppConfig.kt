/*
 * Central app settings live in a single lazily created AppConfig instance that Kotlin reaches
 * through instance and Java reaches through getInstance(). Server endpoints are all built from one
 * base URL that is read from a JVM system property on every access. Most feature flags are fixed
 * getters, but a group of mutable vars on the shared instance lets developer and simulation
 * settings be switched at runtime. When dynamic branding is on, the config also hands out a
 * branding resource repository.
 */
package com.talrador.mobilesecurity.config

import android.content.Context
import android.os.Build
import com.TalraDor.brandconfiguration.IDynamicBrandingResourceRepo
import com.talrador.mobilesecurity.ui.SecureBrowserAC
import kotlin.jvm.JvmStatic

class AppConfig private constructor() {
    /**
     * The property is re-read on every access with a built-in default, so setting
     * "ms.mobileServer" redirects every URL derived from it below.
     */
    val mobileServerUrl: String
        get() = java.lang.System.getProperty("ms.mobileServer", "https://mobile.vendor.example")

    val updateCheckUrl: String
        get() = "$mobileServerUrl/update"

    /**
     * The trailing "?" leaves the URL ready for a query string to be appended, giving
     * mobileServerUrl + "/check_license.php?".
     */
    val checkLicenseURL: String
        get() = "$mobileServerUrl/check_license.php?"

    val registrationURL: String
        get() = "$mobileServerUrl/register.php?"

    val getConfigURL: String
        get() = "$mobileServerUrl/get_config.php?"

    val setConfigURL: String
        get() = "$mobileServerUrl/set_config.php?"

    /**
     * A fresh map is built on each access, so adding entries to one result never changes another;
     * on API level 33 phone_version would be "33".
     */
    val commonServerParameters: HashMap<String, String>
        get() {
            val params = HashMap<String, String>()
            params["phone_os"] = ("ANDROID")
            params["phone_version"] = Build.VERSION.SDK_INT.toString()
            params["brand"] = brand
            return params
        }

    val mobileServerUsedForPhishingCheck: Boolean
        get() = true

    /**
     * mobileServerUsedForPhishingCheck is fixed at true, so this getter always returns the first
     * URL.
     */
    val phishLockCheckURL: String
        get() = if (mobileServerUsedForPhishingCheck) {
            "https://mobile.vendor.example/check_url.php?"
        } else {
            "https://phishlock.vendor.example/checkurl?"
        }

    val phishLockCheckServerURLPrefix: String
        get() = "https://phishlock.vendor.example"

    val phishingPagesUrl: String
        get() = "http://phisheye.vendor.example/sandbag/pt_test.php"

    val phishingCheckBrand: String
        get() = "g_generic"

    val servicesRequired: Boolean
        get() = false

    val devModeEnabled: Boolean = false

    /**
     * Mutable, and it is the switch that makes uniqueOhamaAppID return the test ID.
     */
    var devModeTestMandatoryUpdate: Boolean = false

    val bookmarksMenuShowIcons: Boolean
        get() = false

    var secureBrowserClass: Class<SecureBrowserAC> = SecureBrowserAC::class.java

    val eulaRequired: Boolean
        get() = false

    val footerLogoClickable: Boolean
        get() = false

    val prefillDeviceName: Boolean = true

    val showMemberShipId: Boolean
        get() = true

    val showAppInfoScreenHeader: Boolean
        get() = false

    val showAppInfoScreenFooter: Boolean
        get() = false

    val showDMSNotification: Boolean
        get() = true


    val bookmarksMenuHomeItemRequired: Boolean
        get() = false

    val bookmarksMenuInfoItemRequired: Boolean
        get() = false

    val dynamicBrandEnabled: Boolean
        get() = true

    /**
     * A new repository is created on each call; null would come back only if dynamicBrandEnabled
     * returned false, which its current getter never does.
     */
    fun getDynamicBrandingResourceRepo(context: Context): IDynamicBrandingResourceRepo? {
        return if (dynamicBrandEnabled) {
            GGABrandingResourceRepo(context)
        } else {
            null
        }
    }

    var parentalControlRequired = false

    /**
     * 86400 seconds is 24 hours.
     */
    val updateCheckIntervalSecs = 86400

    val membershipNumberSuffix: String
        get() = ""

    private val testOhamaAppID = "<TEST_OHAMA_APP_ID>"

    // The test app ID is only reported while testing mandatory updates
    val uniqueOhamaAppID: String
        get() = if (devModeTestMandatoryUpdate) {
            testOhamaAppID
        } else {
            "<OHAMA_APP_ID>"
        }

    val brand: String
        get() = "g_generic"

    val variant: String
        get() = "mobile"

    val registrationCheckIntervalSecsBrowserResume: Int
        get() = 600

    var phishingPagesItemRequired = false

    /**
     * These simulation flags sit on the one shared instance, so a change is seen by every caller
     * holding it.
     */
    var loginSkipped = false
    var rootDetectionSkipped = false
    var deviceRootSimulated = false
    var mandatoryUpdateSimulated = false
    var certificateFailureSimulated = false

    val dashBoardEnabled: Boolean
        get() = true

    val hasDeviceAdmin: Boolean = false

    val rootDetectionAlertNeeded: Boolean
        get() = true

    val introNeeded: Boolean
        get() = true

    var registrationFailureGeneric2Advanced = false

    companion object {
        /**
         * Created on the first read of instance, and the same object is returned from then on.
         */
        private var mInstance: AppConfig? = null

        @JvmStatic
        val instance: AppConfig
            @JvmName("sharedInstance") get() {
                if (mInstance == null) {
                    mInstance = AppConfig()
                }
                return mInstance!!
            }

        @JvmStatic
        fun getInstance() = instance

        const val PREVIOUS_HWID_VERSION = 1
        const val CURRENT_HWID_VERSION = 2

    }
}
