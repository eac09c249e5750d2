/*
 * Tests which screen the launcher activity opens, and the root handler given to the secure
 * keyboard. launch() resolves the manifest's MAIN/LAUNCHER intent, checks that it names
 * MainActivity, runs it through setup, and returns the next intent it started, since MainActivity
 * is already finishing. Settings are reset before each test, so the route depends only on what the
 * test stores.
 */
package com.talrador.mobilesecurity

import android.content.Intent
import android.os.Looper
import android.view.View
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.framework.MSBaseActivity
import com.talrador.mobilesecurity.register.ui.RegistrationActivity
import com.talrador.mobilesecurity.ui.Dashboard
import com.talrador.mobilesecurity.ui.MainActivity
import com.talrador.secureinput.ime.IMEMobileAppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val prefs get() = PrefManager.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun clearSettings() = prefs.reset()

    /** Starts the manifest's launcher activity; returns the intent of the screen it opens. */
    private fun launch(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Fails if the manifest's launcher is any activity other than MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertTrue(main.isFinishing)
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun withNoRegistrationTheRegistrationFormShows() {
        val next = launch()
        assertEquals(RegistrationActivity::class.java.name, next.component!!.className)
        val form = Robolectric.buildActivity(RegistrationActivity::class.java, next).setup().get()
        // Idling runs posted work before visibility is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // isShown is true only when the view and all its ancestors are visible and attached.
        for (id in listOf(R.id.editLoginEmailAddress, R.id.editMembershipNumber, R.id.editDeviceName, R.id.buttonVerifyIdentity))
            assertTrue(form.findViewById<View>(id).isShown)
    }

    @Test
    fun aStoredRegistrationOpensTheDashboard() {
        // the member id as get_config's data is kept after registering
        Robolectric.buildActivity(MSBaseActivity::class.java).get()
            .saveConfigData(hashMapOf("member_id" to "M-1001", "brand" to "g_generic"))
        // With member_id stored, the launcher routes to Dashboard instead of the registration
        // form.
        assertEquals(Dashboard::class.java.name, launch().component!!.className)
    }

    @Test
    fun theKeyboardGetsTheAppsRootHandler() {
        // The handler comes from the keyboard's shared IMEMobileAppConfig; the !! fails the test
        // if none was set.
        val handler = IMEMobileAppConfig.getInstance().deviceRootDetectionHandler!!
        handler.onRootDetectionDialogClickPositiveButton(true)
        // The positive button with true stores the ignore choice in PrefManager, and the handler
        // reads the same value back.
        assertTrue(prefs.deviceRootedIgnored && handler.isDeviceRootIgnored())
        handler.onRootDetectionDialogClickNeutralButton()
        // The Dashboard is started from the application context, so its intent is read from the
        // application's shadow rather than an activity's.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Dashboard::class.java.name, next.component!!.className)
    }
}
