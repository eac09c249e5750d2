/*
 * Keeps the app's settings in one private SharedPreferences file and exposes each one as a typed
 * property. Every property maps to a fixed "SettingN" key, and reads and writes go through small
 * private helpers that look up the file again on each call. Most writes use apply, but Int writes
 * use commit. Some setters write nothing while AppConfig reports a simulated certificate failure
 * or root, so the stored value stays as it was. Pass phrases are stored under their host name and
 * decrypted through DecryptUtils when read, and the one shared instance comes from getInstance.
 */
package com.talrador.mobilesecurity.android

import android.content.Context
import android.content.SharedPreferences
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.config.ConfigValues
import com.talrador.mobilesecurity.utils.DecryptUtils
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * The constructor is private, so instances come only from getInstance; the context given there is
 * kept and used for every read and write.
 */
class PrefManager private constructor(private val context: Context) {

    /**
     * Returns the same file the private helpers use, so edits made through it change every
     * property below.
     */
    val sharedPreferences: SharedPreferences
        get() = context.getSharedPreferences(APP_PREFERENCE_NAME, Context.MODE_PRIVATE)

    /**
     * Clears every key in the file, including pass phrases saved under host names, so each getter
     * then returns its default: for example, screenShotProtectionEnabled reads true and
     * dmsNotificationCount reads 0; apply writes to disk in the background.
     */
    fun reset() {
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()
    }

    /**
     * Defaults to 0; the setter goes through setPreferenceInt, which uses commit and blocks until
     * the write finishes.
     */
    var dmsNotificationCount: Int
        get() = getPreferenceInt(DMS_NOTIFICATION_COUNT, 0)
        set(count) = setPreferenceInt(DMS_NOTIFICATION_COUNT, count)

    /**
     * A missing value reads as "" rather than null, and assigning null does nothing, so the
     * previous value stays.
     */
    var notificationType: String?
        get() = getPreferenceString(NOTIFICATION_TYPE, "")
        set(type) = if (type != null) {
            setPreferenceString(NOTIFICATION_TYPE, type)
        } else {
        }

    /**
     * The one-argument getter defaults to "", so an unset token reads as an empty string; null
     * assignments are ignored.
     */
    var firebaseRegToken: String?
        get() = getPreferenceString(FIREBASE_REG_TOKEN)
        set(regToken) = if (regToken != null) {
            setPreferenceString(FIREBASE_REG_TOKEN, regToken)
        } else {
        }


    // True if the introduction was already shown; the first call marks it as shown
    val introShown: Boolean
        get() {
            // On a fresh file this reads false and then stores true, so the first call returns
            // false and every later call returns true until reset runs.
            val introRequired = getPreferenceBoolean(INTRO_NEEDED_SETTING_NAME, false)
            if (!introRequired) setPreferenceBoolean(INTRO_NEEDED_SETTING_NAME, true)
            return introRequired
        }

    var eulaAccepted: Boolean
        get() = getPreferenceBoolean(EULA_NEEDED_SETTING_NAME, false)
        set(eulaAccepted) = setPreferenceBoolean(EULA_NEEDED_SETTING_NAME, eulaAccepted)

    var servicesSelected: Boolean
        get() = getPreferenceBoolean(SERVICES_SELECTED_SETTING_NAME, false)
        set(servicesSelected) = setPreferenceBoolean(SERVICES_SELECTED_SETTING_NAME, servicesSelected)

    /**
     * Stored under FIRST_NAME_SETTING_NAME; an unset value reads as "" and assigning null leaves
     * the stored value unchanged.
     */
    var userName: String?
        get() = getPreferenceString(FIRST_NAME_SETTING_NAME)
        set(firstName) = if (firstName != null) {
            setPreferenceString(FIRST_NAME_SETTING_NAME, firstName)
        } else {
        }

    var notificationLaunch: Boolean
        get() = getPreferenceBoolean(NOTIFICATION_LAUNCH_SETTING_NAME, false)
        set(launch) = setPreferenceBoolean(NOTIFICATION_LAUNCH_SETTING_NAME, launch)

    /**
     * Reads 0 when no check time has been stored yet.
     */
    var lastRegisteredCheckTime: Long
        get() = getPreferenceLong(LAST_REGISTERED_CHECK_TIME_SETTING_NAME)
        set(checkDate) = setPreferenceLong(LAST_REGISTERED_CHECK_TIME_SETTING_NAME, checkDate)

    var registered: Boolean
        get() = getPreferenceBoolean(PROGRAM_IS_REGISTERED_SETTING_NAME, false)
        set(registered) = setPreferenceBoolean(PROGRAM_IS_REGISTERED_SETTING_NAME, registered)

    /**
     * Unlike most flags here, this one defaults to true, so protection counts as on until it is
     * switched off.
     */
    var screenShotProtectionEnabled: Boolean
        get() {
            return getPreferenceBoolean(SCREEN_SHOT_PROTECTION_SETTING_NAME, true)
        }
        set(enabled) = setPreferenceBoolean(SCREEN_SHOT_PROTECTION_SETTING_NAME, enabled)

    var certificateFailureIgnored: Boolean
        get() {
            return getPreferenceBoolean(CERTIFICATE_FAILURE_IGNORED_SETTING_NAME, false)
        }
        set(certificateFailureIgnored) = setPreferenceBoolean(CERTIFICATE_FAILURE_IGNORED_SETTING_NAME, certificateFailureIgnored)

    var deviceRootedIgnored: Boolean
        get() {
            return getPreferenceBoolean(DEVICE_ROOTED_IGNORED_SETTING_NAME, false)
        }
        set(deviceRootedIgnored) = setPreferenceBoolean(DEVICE_ROOTED_IGNORED_SETTING_NAME, deviceRootedIgnored)

    /**
     * Defaults to true. While certificateFailureSimulated is set, assignments are dropped and
     * reads keep returning whatever was stored before; mobileCertOk and updateCertOk follow the
     * same rule.
     */
    var phishLockCertOk: Boolean
        get() {
            return getPreferenceBoolean(PHISH_LOCK_CERT_OKAY_SETTING_NAME, true)
        }
        set(state) {
            if (!AppConfig.getInstance().certificateFailureSimulated)
                setPreferenceBoolean(PHISH_LOCK_CERT_OKAY_SETTING_NAME, state)
        }

    /**
     * Assignments are dropped while deviceRootSimulated is set, and deviceRooted below is gated
     * the same way.
     */
    var lastDeviceRootCheckTIme: Long
        get() {
            return getPreferenceLong(DEVICE_ROOT_CHECK_TIME_SETTING_NAME)
        }
        set(lastCheckTime) {
            if (!AppConfig.getInstance().deviceRootSimulated)
                setPreferenceLong(DEVICE_ROOT_CHECK_TIME_SETTING_NAME, lastCheckTime)
        }

    var deviceRooted: Boolean
        get() {
            return getPreferenceBoolean(DEVICE_ROOT_SETTING_NAME, false)
        }
        set(state) {
            if (!AppConfig.getInstance().deviceRootSimulated)
                setPreferenceBoolean(DEVICE_ROOT_SETTING_NAME, state)
        }

    var mobileCertOk: Boolean
        get() {
            return getPreferenceBoolean(MOBILE_CERT_OKAY_SETTING_NAME, true)
        }
        set(state) {
            if (!AppConfig.getInstance().certificateFailureSimulated)
                setPreferenceBoolean(MOBILE_CERT_OKAY_SETTING_NAME, state)
        }

    var updateCertOk: Boolean
        get() {
            return getPreferenceBoolean(UPDATE_CERT_OKAY_SETTING_NAME, true)
        }
        set(okay) {
            if (!AppConfig.getInstance().certificateFailureSimulated)
                setPreferenceBoolean(UPDATE_CERT_OKAY_SETTING_NAME, okay)
        }

    /**
     * Defaults to "generic"; appending "" turns the nullable result into a non-null String.
     */
    var dynamicBrandId: String
        get() = getPreferenceString(GET_CONFIG_BRAND,"generic") + ""
        set(dynamicBrand) {
            // The value is saved first and then passed with the context to
            // ConfigValues.setIMEDynamicBrand.
            setPreferenceString(GET_CONFIG_BRAND, dynamicBrand)
            ConfigValues.setIMEDynamicBrand(context, dynamicBrand)
        }

    /**
     * An unset value reads as ""; null assignments are ignored, the same as for localMemberId
     * below.
     */
    var memberId: String?
        get() = getPreferenceString(GET_CONFIG_MEMBER_ID)
        set(memberId) = if (memberId != null) {
            setPreferenceString(GET_CONFIG_MEMBER_ID, memberId)
        } else {
        }

    var localMemberId: String?
        get() = getPreferenceString(LOCAL_MEMBER_ID)
        set(memberId) = if (memberId != null) {
            setPreferenceString(LOCAL_MEMBER_ID, memberId)
        } else {
        }

    /**
     * Defaults to 1, not 0, when nothing has been stored.
     */
    var hwIdVersion: Int
        get() = getPreferenceInt(HARDWARE_ID_VERSION_SETTING_NAME, 1)
        set(hwIdVer) = setPreferenceInt(HARDWARE_ID_VERSION_SETTING_NAME, hwIdVer)

    /**
     * The show* flags all default to false except showBrowser and showInfo, which default to true.
     */
    var showLogout: Boolean
        get() {
            return getPreferenceBoolean(LOGOUT_OPTION_SETTING_NAME, false)
        }
        set(value) {
            setPreferenceBoolean(LOGOUT_OPTION_SETTING_NAME, value)
        }

    var showBrowser: Boolean
        get() {
            return getPreferenceBoolean(BROWSER_OPTION_SETTING_NAME, true)
        }
        set(value) {
            setPreferenceBoolean(BROWSER_OPTION_SETTING_NAME, value)
        }

    var showEvault: Boolean
        get() {
            return getPreferenceBoolean(EVAULT_OPTION_SETTING_NAME, false)
        }
        set(value) {
            setPreferenceBoolean(EVAULT_OPTION_SETTING_NAME, value)
        }

    var showInfo: Boolean
        get() {
            return getPreferenceBoolean(INFO_OPTION_SETTING_NAME, true)
        }
        set(value) {
            setPreferenceBoolean(INFO_OPTION_SETTING_NAME, value)
        }

    var showCopynPaste: Boolean
        get() {
            return getPreferenceBoolean(COPYNPASTE_SETTING_NAME, false)
        }
        set(value) {
            setPreferenceBoolean(COPYNPASTE_SETTING_NAME, value)
        }

    var showAntiPhishing: Boolean
        get() {
            return getPreferenceBoolean(ANTIPHISHING_SETTING_NAME, false)
        }
        set(value) {
            setPreferenceBoolean(ANTIPHISHING_SETTING_NAME, value)
        }

    var showSystemKeyboard: Boolean
        get() {
            return getPreferenceBoolean(SYSTEM_KEYBOARD_SETTING_NAME, false)
        }
        set(value) {
            setPreferenceBoolean(SYSTEM_KEYBOARD_SETTING_NAME, value)
        }

    var showPlayProtect: Boolean
        get() {
            return getPreferenceBoolean(PLAY_PROTECT_SETTING_NAME, false)
        }
        set(value) {
            setPreferenceBoolean(PLAY_PROTECT_SETTING_NAME, value)
        }

    var showDevicePasscode: Boolean
        get() {
            return getPreferenceBoolean(DEVICE_PASSCODE_SETTING_NAME, false)
        }
        set(value) {
            setPreferenceBoolean(DEVICE_PASSCODE_SETTING_NAME, value)
        }

    var showRootDetection: Boolean
        get() {
            return getPreferenceBoolean(ROOT_DETECTION_SETTING_NAME, false)
        }
        set(value) {
            setPreferenceBoolean(ROOT_DETECTION_SETTING_NAME, value)
        }

    /**
     * When nothing is stored, the getter falls back to a built-in address; null assignments are
     * ignored.
     */
    var acUrl: String?
        get() = getPreferenceString(ARMORED_CLIENT_URL_SETTING_NAME, "https://www.vendor-home.example")
        set(acUrl) = if (acUrl != null) {
            setPreferenceString(ARMORED_CLIENT_URL_SETTING_NAME, acUrl)
        } else {
        }

    /**
     * Reads 0 until a check time is stored.
     */
    var lastGetConfigCheckTime: Long
        get() = getPreferenceLong(LAST_GET_CONFIG_CHECK_TIME_SETTING_NAME)
        set(checkDate) = setPreferenceLong(LAST_GET_CONFIG_CHECK_TIME_SETTING_NAME, checkDate)

    var acUserAgent: String?
        get() = getPreferenceString(USER_AGENT_SETTING_NAME)
        set(agent) = if (agent != null) {
            setPreferenceString(USER_AGENT_SETTING_NAME, agent)
        } else {
        }

    /**
     * The host name itself becomes the key in the shared settings file. The value is stored as
     * given, and getPassPhrase later runs it through DecryptUtils.decryptedString.
     */
    fun savePassPhrase(hostName: String, passPhrase: String) {
        setPreferenceString(hostName, passPhrase)
    }

    // Falls back to the "default" entry when no pass phrase is stored for the host
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun getPassPhrase(hostName: String): String? {
        var passPhrase = getPreferenceString(hostName)
        // A missing entry reads as "" through the one-argument getter, so both missing and empty
        // values trigger the fallback.
        if (passPhrase.isNullOrEmpty())
            passPhrase = getPreferenceString("default")

        // If the "default" entry is missing too, "" reaches decryptedString. Any of the declared
        // crypto exceptions passes through to the caller.
        return (if (passPhrase != null) DecryptUtils.decryptedString(passPhrase) else null)
    }

    /**
     * Each helper calls getPreference, which fetches the file by name on every access instead of
     * holding a reference.
     */
    private fun getPreferenceBoolean(prefKey: String, bVal: Boolean): Boolean {
        return getPreference(context).getBoolean(prefKey, bVal)
    }

    private fun setPreferenceBoolean(prefKey: String, bVal: Boolean) {
        getPreference(context).edit().putBoolean(prefKey, bVal).apply()
    }

    /**
     * Uses "" as the default, so absent keys never come back as null from this overload.
     */
    private fun getPreferenceString(prefKey: String): String? {
        return getPreference(context).getString(prefKey, "")
    }

    /**
     * Lets the caller pick the default, including null.
     */
    private fun getPreferenceString(prefKey: String, bVal: String?): String? {
        return getPreference(context).getString(prefKey, bVal)
    }

    /**
     * Each call opens its own editor, so several setters called in a row write separately rather
     * than as one batch.
     */
    private fun setPreferenceString(prefKey: String, bVal: String?) {
        getPreference(context).edit().putString(prefKey, bVal).apply()
    }

    private fun getPreferenceLong(prefKey: String): Long {
        return getPreference(context).getLong(prefKey, 0)
    }

    private fun setPreferenceLong(prefKey: String, value: Long) {
        getPreference(context).edit().putLong(prefKey, value).apply()
    }

    private fun getPreferenceInt(prefKey: String, bVal: Int): Int {
        return getPreference(context).getInt(prefKey, bVal)
    }

    /**
     * Uses commit rather than apply, so Int writes finish before the call returns.
     */
    private fun setPreferenceInt(prefKey: String, value: Int) {
        getPreference(context).edit().putInt(prefKey, value).commit()
    }

    /**
     * Uses its argument rather than the field, and every call site passes the field, so all access
     * goes to the file named APP_PREFERENCE_NAME.
     */
    private fun getPreference(context: Context): SharedPreferences {
        return context.getSharedPreferences(APP_PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    companion object {
        /**
         * These key strings are what sits on disk, so renaming one leaves earlier values under the
         * old key unread.
         */
        const val APP_PREFERENCE_NAME = "AppSettings"
        private const val INTRO_NEEDED_SETTING_NAME = "Setting1"
        private const val EULA_NEEDED_SETTING_NAME = "Setting2"
        private const val FIRST_NAME_SETTING_NAME = "Setting3"
        private const val SERVICES_SELECTED_SETTING_NAME = "Setting4"
        private const val NOTIFICATION_LAUNCH_SETTING_NAME = "Setting5"
        private const val PROGRAM_IS_REGISTERED_SETTING_NAME = "Setting6"
        private const val LAST_REGISTERED_CHECK_TIME_SETTING_NAME = "Setting13"
        private const val LAST_UPDATE_CHECK_TIME_SETTING_NAME = "Setting14"
        private const val HARDWARE_ID_VERSION_SETTING_NAME = "Setting15"
        private const val GET_CONFIG_BRAND = "Setting16"
        private const val GET_CONFIG_MEMBER_ID = "Setting17"
        private const val DEVICE_ROOT_SETTING_NAME = "Setting18"
        private const val DEVICE_ROOT_CHECK_TIME_SETTING_NAME = "Setting19"
        private const val LOGOUT_OPTION_SETTING_NAME = "Setting20"
        private const val ARMORED_CLIENT_URL_SETTING_NAME = "Setting21"
        private const val USER_AGENT_SETTING_NAME = "Setting22"
        private const val COPYNPASTE_SETTING_NAME = "Setting23"
        private const val ANTIPHISHING_SETTING_NAME = "Setting24"
        private const val SYSTEM_KEYBOARD_SETTING_NAME = "Setting25"
        private const val DEVICE_PASSCODE_SETTING_NAME = "Setting26"
        private const val PLAY_PROTECT_SETTING_NAME = "Setting27"
        private const val ROOT_DETECTION_SETTING_NAME = "Setting28"
        private const val BROWSER_OPTION_SETTING_NAME = "Setting29"
        private const val EVAULT_OPTION_SETTING_NAME = "Setting30"
        private const val INFO_OPTION_SETTING_NAME = "Setting31"
        private const val LOCAL_MEMBER_ID = "Setting32"
        private const val FIREBASE_REG_TOKEN = "Setting33"
        const val DMS_NOTIFICATION_COUNT = "Setting34"
        private const val NOTIFICATION_TYPE = "Setting35"
        private const val LAST_GET_CONFIG_CHECK_TIME_SETTING_NAME = "Setting36"

        private const val SCREEN_SHOT_PROTECTION_SETTING_NAME = "Setting7"
        private const val CERTIFICATE_FAILURE_IGNORED_SETTING_NAME = "Setting8"
        private const val DEVICE_ROOTED_IGNORED_SETTING_NAME = "Setting9"
        private const val PHISH_LOCK_CERT_OKAY_SETTING_NAME = "Setting10"
        private const val MOBILE_CERT_OKAY_SETTING_NAME = "Setting11"
        private const val UPDATE_CERT_OKAY_SETTING_NAME = "Setting12"
        /**
         * Holds the single instance, together with the context it was first created with.
         */
        private var mInstance: PrefManager? = null

        fun getInstance(context: Context): PrefManager {
            // Only the first call creates the instance; later calls ignore their context argument
            // and return the same object.
            if (mInstance == null) mInstance = PrefManager(context)
            return mInstance as PrefManager
        }
    }
}
