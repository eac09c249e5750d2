/*
 * Robolectric tests of the Dashboard and the screens its menu opens, run against two local HTTPS
 * servers: MobileServerStandIn, which refuses every licence call with "ERROR 20" and records each
 * request, and HermesServer. pointAtTheStandIns() resets PrefManager, points the app at both
 * servers through system properties and clears the cached config state, and stop() stops both
 * servers. dashboard() stores a registration after create() but before resume, with a chosen age
 * for the last config check, so each test decides whether resume is due to call check_license.
 * click() returns the Intent the tapped item started.
 */
package com.talrador.mobilesecurity.ui

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.generaliglobalassistance.mobileprotection.R
import com.TalraDor.securebrowserlibv2.waitFor
import com.talrador.mobilesecurity.MobileSecurityBaseApplication
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.android.ProgressDialogFragment
import com.talrador.mobilesecurity.config.MobileSecurityAppConfig
import com.talrador.standin.mobile.MobileServerStandIn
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
import org.robolectric.shadows.ShadowDialog

/** The Dashboard and its menu, behind the licence gate (a registration stored as saveConfigData stores it). */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, because pointAtTheStandIns() replaces PrefManager's instance before each test.
     */
    private val prefs get() = PrefManager.getInstance(app)
    private val mobile = MobileServerStandIn()
    private val hermes = HermesServer("dash-test-key-0123456789-0123456789-0123456789")

    @Before
    fun pointAtTheStandIns() {
        // PrefManager keeps the first Context it gets: give it this test's application
        PrefManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        prefs.reset()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        // Sets ms.mobileServer and ms.apiServer to this server's URL; mobile.stop() clears both
        // again.
        mobile.startAndPoint()
        java.lang.System.setProperty("sentrykeys.hermesJwtKey", "dash-test-key-0123456789-0123456789-0123456789")
        java.lang.System.setProperty("ms.hermesServer", hermes.url)
        (app as MobileSecurityBaseApplication).configDataMap = null
        // MobileSecurityAppConfig is a singleton that outlives the test, and
        // secureBrowserAndMyBenefitsOpenTheSecureBrowser sets this field.
        MobileSecurityAppConfig.getInstance().specificHomePageUrl = null
    }

    @After
    fun stop() {
        mobile.stop()
        // mobile.stop() also clears ms.mobileServer, which undoes the value set by
        // logoutWithTheLicenceServerUnreachableHidesTheProgressAgain.
        hermes.stop()
    }

    /** Starts the Dashboard with a stored registration, checked [checkedAgoMs] ago. */
    private fun dashboard(checkedAgoMs: Long = 0, intent: Intent = Intent(app, Dashboard::class.java)): Dashboard {
        // Only create() runs here, so the registration and check time below are in place before
        // start and resume.
        val controller = Robolectric.buildActivity(Dashboard::class.java, intent).create()
        controller.get().saveConfigData(hashMapOf("member_id" to "M42", "brand" to "g_generic", "first_name" to """{"logout":true}"""))
        // Resume compares the current time to this value: with checkedAgoMs =
        // GET_CONFIG_CHECK_TIME_INTERVAL_IN_MILLIS + 1000 the check is due, and with the interval
        // minus 60 000 it is not.
        prefs.lastGetConfigCheckTime = java.lang.System.currentTimeMillis() - checkedAgoMs
        controller.start().resume().visible()
        idle()
        return controller.get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns null if the click starts no activity, which makes the callers' component!! fail.
     */
    private fun click(activity: Dashboard, id: Int): Intent {
        activity.findViewById<View>(id).performClick()
        idle()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun showsHeaderMenuAndFooterWithTheBrandsResources() {
        val dashboard = dashboard()
        val banner = dashboard.findViewById<ImageView>(R.id.ivHeader).drawable
        // createdFromResId names the drawable resource the banner was inflated from.
        assertEquals(R.drawable.dashboard_banner, shadowOf(banner).createdFromResId)
        assertEquals(R.drawable.footerimage, shadowOf(dashboard.findViewById<ImageView>(R.id.bottomBarLogo).drawable).createdFromResId)
        assertTrue(dashboard.findViewById<View>(R.id.secureBrowser).isShown)
        assertTrue(dashboard.findViewById<View>(R.id.logout).isShown)
    }

    @Test
    fun aRegistrationExtraShowsItsMessage() {
        val dashboard = dashboard(intent = Intent(app, Dashboard::class.java).putExtra("registration", "success"))
        // The registration message is a DialogFragment added under the tag "dialog".
        val alert = dashboard.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        val message = alert.dialog!!.findViewById<TextView>(android.R.id.message).text
        assertEquals(app.getString(R.string._RegistrationSuccessful_), message.toString())
    }

    @Test
    fun aDueCheckRefusedByTheLicenceServerWipesTheRegistrationAndReturnsToMainActivity() {
        val dashboard = dashboard(checkedAgoMs = Dashboard.GET_CONFIG_CHECK_TIME_INTERVAL_IN_MILLIS + 1000L)
        // The refusal comes back over HTTPS, so the test waits for the activity to finish rather
        // than only draining the looper.
        waitFor { dashboard.isFinishing }
        // The refusal is "ERROR 20", which clears the member id and sends the user back to
        // MainActivity.
        assertTrue(mobile.requests.any { it.startsWith("/check_license.php") })
        assertTrue(prefs.memberId.isNullOrEmpty())
        assertEquals(MainActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
    }

    @Test
    fun noCheckWithinADayOfTheLastOne() {
        val dashboard = dashboard(checkedAgoMs = Dashboard.GET_CONFIG_CHECK_TIME_INTERVAL_IN_MILLIS - 60_000L)
        // The 500 ms pause gives any request time to reach the server before the test asserts that
        // none came.
        Thread.sleep(500); idle()
        assertTrue(mobile.requests.isEmpty())
        assertFalse(dashboard.isFinishing)
        assertEquals("M42", prefs.memberId)
    }

    @Test
    fun secureBrowserAndMyBenefitsOpenTheSecureBrowser() {
        val dashboard = dashboard()
        assertEquals(SecureBrowserAC::class.java.name, click(dashboard, R.id.secureBrowser).component!!.className)
        assertEquals(SecureBrowserAC::class.java.name, click(dashboard, R.id.myBenefits).component!!.className)
        // Tapping My benefits stores that item's view tag as the secure browser's home page.
        assertEquals(dashboard.findViewById<View>(R.id.myBenefits).tag, MobileSecurityAppConfig.getInstance().specificHomePageUrl)
    }

    @Test
    fun secureKeyboardOpensTheKeyboardSetup() {
        // The keyboard setup screen lives in the keyboard's package, so only its class name is
        // compared.
        assertEquals("com.android.inputmethod.latin.setup.SetupActivity", click(dashboard(), R.id.secureKeyboard).component!!.className)
    }

    @Test
    fun dataMonitoringOpensThePartnerPageBuiltFromTheConfig() {
        (app as MobileSecurityBaseApplication).configDataMap = hashMapOf("member_id" to "M42", "brand" to "g_generic")
        val intent = click(dashboard(), R.id.dataMonitoring)
        assertEquals(UnSecureWebViewAC::class.java.name, intent.component!!.className)
        assertEquals("${mobile.url}/data_monitoring.php?brand=g_generic&member_id=M42", intent.getStringExtra("url"))
    }

    @Test
    fun eVaultOpensTheWebViewWithTheFileChooser() {
        val intent = click(dashboard(), R.id.eVault)
        assertEquals(UnSecureWebViewAC::class.java.name, intent.component!!.className)
        // Only the prefix is checked, because the hwid value follows it.
        assertTrue(intent.getStringExtra("url")!!.startsWith("${mobile.url}/secure_cloud.php?hwid="))
        assertTrue(intent.getBooleanExtra("evault", false))
    }

    @Test
    fun infoOpensInformation() {
        assertEquals(InformationAC::class.java.name, click(dashboard(), R.id.info).component!!.className)
    }

    @Test
    fun logoutRefusedByTheLicenceServerHidesTheProgressAgainAndKeepsTheRegistration() {
        val dashboard = dashboard()
        dashboard.findViewById<View>(R.id.logout).performClick()
        // Waits for both the logout request to arrive and the progress fragment to be removed.
        waitFor { mobile.requests.isNotEmpty() && !ProgressDialogFragment.isAdded }
        // The latest dialog is the progress dialog, shown for the logout and hidden after the
        // refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing) // the progress dialog, shown, then hidden
        assertEquals("M42", prefs.memberId)
        assertFalse(dashboard.isFinishing)
    }

    @Test
    fun logoutWithTheLicenceServerUnreachableHidesTheProgressAgain() {
        val dashboard = dashboard()
        // Set after dashboard(), so only the logout call goes to port 1, where the connection is
        // refused.
        java.lang.System.setProperty("ms.mobileServer", "https://127.0.0.1:1") // nothing listens there
        dashboard.findViewById<View>(R.id.logout).performClick()
        idle()
        // Read after idle(), by which time the logout has shown the progress dialog.
        val progress = ShadowDialog.getLatestDialog()
        waitFor { !progress.isShowing }
        // A failed logout leaves the registration in place.
        assertEquals("M42", prefs.memberId)
        assertFalse(dashboard.isFinishing)
    }
}
