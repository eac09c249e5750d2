/*
 * Robolectric tests of the screens the Dashboard opens and of DevModeAC. Before each test,
 * registered() drops and resets the PrefManager singleton, fixes ANDROID_ID, points the app at a
 * local HermesServer through system properties, and stores a registration with member_id M42. Each
 * test then opens its screen through start() and checks views, prefs and the AppConfig simulation
 * flags. AppConfig.instance outlives a test, so clear() resets its two simulation flags after each
 * test, and warningsFollowTheirFlags also resets them between its cases.
 */
package com.talrador.mobilesecurity.ui

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.generaliglobalassistance.mobileprotection.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.config.MobileSecurityAppConfig
import com.talrador.standin.hermes.HermesServer
import org.junit.After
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

/** The screens the Dashboard opens, and DevModeAC. */
@RunWith(RobolectricTestRunner::class)
class DashScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value: registered() clears PrefManager's instance, so each access has
     * to fetch the instance built after that.
     */
    private val prefs get() = PrefManager.getInstance(app)
    /**
     * HermesServer answers 401 to any JWT not signed with this key, so it must equal the
     * sentrykeys.hermesJwtKey property set in registered().
     */
    private val hermes = HermesServer("dash-test-key-0123456789-0123456789-0123456789")

    @Before
    fun registered() {
        // PrefManager keeps the first Context it gets: give it this test's application
        PrefManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // Runs on the fresh instance, which was built with this test's application.
        prefs.reset()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        java.lang.System.setProperty("sentrykeys.hermesJwtKey", "dash-test-key-0123456789-0123456789-0123456789")
        // Sends the app's Hermes calls to this test's local server, on its free port.
        java.lang.System.setProperty("ms.hermesServer", hermes.url)
        // Builds InformationAC without running its lifecycle, only to call saveConfigData; the
        // member_id M42 stored here is what informationShowsTheVersionAndTheMemberId expects.
        Robolectric.buildActivity(InformationAC::class.java).get()
            .saveConfigData(hashMapOf("member_id" to "M42", "brand" to "g_generic", "first_name" to "{}"))
    }

    @After
    fun clear() {
        hermes.stop()
        clearSimulation()
    }

    /**
     * These flags are not in PrefManager, so prefs.reset() leaves them set; they are cleared here
     * instead.
     */
    private fun clearSimulation() = with(AppConfig.instance) { certificateFailureSimulated = false; deviceRootSimulated = false }

    /**
     * setup() drives the activity to resumed and visible, and the idle() then runs the main-thread
     * tasks posted during startup, so the views already show their final state when the caller
     * gets the activity.
     */
    private fun <T : android.app.Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun informationShowsTheVersionAndTheMemberId() {
        val info = start(InformationAC::class.java)
        assertEquals("Version: 2.7.0", info.findViewById<TextView>(R.id.appinfo_version_text).text.toString())
        val memberId = info.findViewById<TextView>(R.id.membership_id_text)
        assertTrue(memberId.isShown)
        // Only the suffix is compared, since the label before the id comes from a resource string.
        assertTrue(memberId.text.endsWith(": M42"))
    }

    /** Each flag shows the footer's warning icon (opening SecurityWarningAC) and its own warning there; none shows neither. */
    @Test
    fun warningsFollowTheirFlags() {
        // Each case pairs a flag setter with the expected (certificate warning, root warning);
        // e.g. setting prefs.mobileCertOk = false expects (true, false).
        val cases = listOf<Pair<() -> Unit, Pair<Boolean, Boolean>>>(
            {} to (false to false),
            { AppConfig.instance.certificateFailureSimulated = true } to (true to false),
            { prefs.mobileCertOk = false } to (true to false),
            { AppConfig.instance.deviceRootSimulated = true } to (false to true),
            { prefs.deviceRooted = true } to (false to true))
        for ((setFlag, expected) in cases) {
            // The order matters: clear the flags, re-register (which resets prefs), then set this
            // case's flag, so exactly one flag is set.
            clearSimulation(); registered(); setFlag()
            val screen = start(SecurityWarningAC::class.java)
            val anyWarning = expected.first || expected.second
            // Checks the visibility property rather than isShown, so this assertion does not
            // depend on whether the icon's parents are shown.
            assertEquals(anyWarning, screen.findViewById<View>(R.id.bottomBarWarningIcon).visibility == View.VISIBLE)
            assertEquals(expected.first, screen.findViewById<View>(R.id.certificateErrorWarning).isShown)
            assertEquals(expected.second, screen.findViewById<View>(R.id.rootDetectedWarning).isShown)
            // The click runs the icon's listener even when the icon is hidden, so the next
            // assertion runs for every case, the no-warning one included.
            screen.findViewById<View>(R.id.bottomBarWarningIcon).performClick()
            assertEquals(SecurityWarningAC::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun unSecureWebViewLoadsItsUrlAndResetsTheDataMonitoringCount() {
        // A non-zero start makes the reset to 0 observable.
        prefs.dmsNotificationCount = 3
        // Port 1 on loopback has no listener; the assertion reads the URL that the WebView shadow
        // recorded as last loaded.
        val url = "https://127.0.0.1:1/page"
        val screen = start(UnSecureWebViewAC::class.java, Intent(app, UnSecureWebViewAC::class.java).putExtra("url", url))
        assertEquals(url, shadowOf(screen.findViewById<WebView>(R.id.webViewNonSecure)).lastLoadedUrl)
        assertEquals(0, prefs.dmsNotificationCount)
    }

    @Test
    fun aPageStillLoadingWhenTheWebViewScreenIsLeftEndsQuietly() {
        val url = "https://127.0.0.1:1/page"
        // The activity is set up but the looper is not idled, so the page counts as still loading.
        val screen = Robolectric.buildActivity(UnSecureWebViewAC::class.java, Intent(app, UnSecureWebViewAC::class.java).putExtra("url", url)).setup()
        val webView = screen.get().findViewById<WebView>(R.id.webViewNonSecure)
        // The screen is destroyed before the page callbacks below arrive.
        screen.pause().stop().destroy()
        // Progress and page-finished callbacks fire on a destroyed screen; the test passes if
        // neither throws.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
    }

    @Test
    fun settingsHoldScreenshotProtectionAndOpenTheKeyboardLicences() {
        val settings = start(SettingsAC::class.java)
        val fragment = settings.supportFragmentManager.findFragmentByTag("settings_frag") as PreferenceFragmentCompat
        val protection = fragment.findPreference<SwitchPreferenceCompat>("Setting7")!!
        // After prefs.reset() the protection switch starts checked.
        assertTrue(protection.isChecked)
        protection.performClick()
        assertFalse(prefs.screenShotProtectionEnabled)

        fragment.findPreference<Preference>("keyboard_licenses")!!.performClick()
        // Lets the fragment transaction started by the click commit before the lookup.
        shadowOf(Looper.getMainLooper()).idle()
        // The licences fragment replaces the settings one under the same "settings_frag" tag.
        val licences = settings.supportFragmentManager.findFragmentByTag("settings_frag") as KeyboardLicenseFragment
        assertTrue(licences.requireView().findViewById<TextView>(R.id.keyboard_license).text.contains("Apache License"))
    }

    @Test
    fun devModeContinueAppliesTheSwitchesButSkipLoginPassesNoLicenceCheck() {
        val devMode = start(DevModeAC::class.java)
        val brands = devMode.findViewById<RadioGroup>(R.id.rdgBrand)
        (0 until brands.childCount).map { brands.getChildAt(it) as RadioButton }.first { it.tag == "ca_demo_fr" }.isChecked = true
        // Skip login starts checked, yet the last assertion expects isSkipLogin to be false.
        assertTrue(devMode.findViewById<CheckBox>(R.id.skiplogin).isChecked)
        devMode.findViewById<CheckBox>(R.id.simulaterootdetect).isChecked = true
        // Calls the click handler directly, passing a view from the screen.
        devMode.continueClicked(devMode.findViewById<View>(R.id.skiplogin))
        assertTrue(devMode.isFinishing)
        assertEquals("ca_demo_fr", prefs.dynamicBrandId)
        assertTrue(AppConfig.instance.deviceRootSimulated)
        assertFalse(MobileSecurityAppConfig.getInstance().isSkipLogin)
    }
}
