package com.talrador.mobilesecurity.security

import android.app.Activity
import android.app.KeyguardManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.TalraDor.securebrowserlibv2.waitFor
import com.talrador.mobilesecurity.MSKeyboardCheckHelper
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.ui.SettingsAC
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeviceSecurityCheckActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshPrefs() {
        // PrefManager keeps the first test's Context for the process: reset what these tests change.
        PrefManager.getInstance(app).deviceRooted = false
        PrefManager.getInstance(app).screenShotProtectionEnabled = true
    }

    private fun useKeyboard(pkg: String, system: Boolean, installer: String? = null) {
        install(pkg, system)
        app.packageManager.setInstallerPackageName(pkg, installer)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "$pkg/.Ime")
    }

    private fun install(pkg: String, system: Boolean) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0 }
    })

    private fun open(): DeviceSecurityCheckActivity {
        val activity = Robolectric.buildActivity(DeviceSecurityCheckActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun settingsScreenOpensTheDeviceSecurityScreen() {
        val settings = Robolectric.buildActivity(SettingsAC::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = settings.supportFragmentManager.findFragmentByTag("settings_frag") as PreferenceFragmentCompat
        fragment.findPreference<Preference>("device_security")!!.performClick()
        assertEquals(DeviceSecurityCheckActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun screenShowsEveryCheckAndPlayServicesErrorsLeaveAppScanOff() {
        useKeyboard("com.android.inputmethod.latin", system = true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val activity = open()
        assertEquals("Device is not Jailbroken", text(activity, R.id.textRootStatus))
        assertEquals("Device passcode is set", text(activity, R.id.textPasscodeStatus))
        assertEquals("System keyboard is being used", text(activity, R.id.textIMEStatus))
        // Play services, served with no service behind it, answers with its own error dialog.
        waitFor { ShadowDialog.getLatestDialog() is android.app.AlertDialog }
        val playDialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(shadowOf(playDialog).message.contains("won't run without Google Play services"))
        assertEquals("Disabled, click to enable", text(activity, R.id.switchAppScan))
        assertEquals("Enabled, click to disable", text(activity, R.id.switchScreenShotProtection))
        assertEquals("Armored client connected to the trusted server", text(activity, R.id.textMitmStatus))
        // Neither the attestation (no API key) nor getprop can answer here: the error fragment says so.
        assertEquals(activity.getString(R.string._SafteyNetErrorMessage_), text(activity, R.id.tvSafteynetErrorMessage))
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnUpdatePlayService).visibility)

        val appScan = activity.findViewById<Switch>(R.id.switchAppScan)
        appScan.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(appScan.isChecked)

        activity.onPlayServiceUpdateNeeded(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string._SafteyNetPlayServiceUpdateNeeded_), text(activity, R.id.tvSafteynetErrorMessage))
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btnUpdatePlayService).visibility)
    }

    @Test
    fun rootAppShowsJailbrokenAndStoresTheVerdict() {
        useKeyboard("com.android.inputmethod.latin", system = true)
        install("com.topjohnwu.magisk", system = false)
        val activity = open()
        assertEquals("Device is Jailbroken", text(activity, R.id.textRootStatus))
        assertTrue(PrefManager.getInstance(app).deviceRooted)
    }

    @Test
    fun keyboardIsSystemOnlyWhenSystemOrWhitelistedFromASystemInstaller() {
        install("com.android.vending", system = true)
        useKeyboard("com.google.android.inputmethod.latin", system = false, installer = "com.android.vending")
        assertTrue(MSKeyboardCheckHelper.isSystemKeyboardInUse(app))
        useKeyboard("com.google.android.inputmethod.latin", system = false, installer = null)
        assertFalse(MSKeyboardCheckHelper.isSystemKeyboardInUse(app))
        useKeyboard("org.example.keyboard", system = false, installer = "com.android.vending")
        assertFalse(MSKeyboardCheckHelper.isSystemKeyboardInUse(app))

        val activity = open()
        assertEquals("3rd party keybord is used, click to change", text(activity, R.id.textIMEStatus))
        assertTrue(activity.findViewById<TextView>(R.id.textIMEStatus).performClick())
    }

    @Test
    fun screenshotSwitchStoresTheChoiceAndOkAsksTheCallerToRestart() {
        useKeyboard("com.android.inputmethod.latin", system = true)
        val activity = open()
        activity.findViewById<Switch>(R.id.switchScreenShotProtection).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(PrefManager.getInstance(app).screenShotProtectionEnabled)
        assertEquals("Disabled, click to enable", text(activity, R.id.switchScreenShotProtection))

        val restart = activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        (restart.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("need_app_restart", false))
    }
}
