/*
 * Tests DevicePasswordAC's passcode form against a local MobileServerStandIn, with the device
 * given a fixed ANDROID_ID. awaitRequest polls the server's request log for a path, gives the
 * reply time to arrive, and drains the main looper so the activity reacts before the assertions
 * run. The tests follow the licence check made when the screen opens, the set_config request sent
 * for matching passcodes, the dialog shown for short or differing ones, and onConfigReceived
 * closing the screen once the config carries a non-empty password.
 */
package com.talrador.mobilesecurity.mdm

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.talrador.mobilesecurity.R
import com.talrador.standin.mobile.MobileServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DevicePasswordACTest {
    private val server = MobileServerStandIn()
    /**
     * The expected alert text for passcodes that differ from each other or are shorter than 4
     * digits.
     */
    private val mismatch = "Passcodes should be the same and at least 4 digits"

    @Before fun startServer() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "mdm-device-1")
        server.startAndPoint()
    }
    @After fun stopServer() = server.stop()

    /** Waits for the stand-in to receive a request on [path], then lets the main thread take the reply. */
    private fun awaitRequest(path: String): String {
        val end = java.lang.System.currentTimeMillis() + 10000
        while (java.lang.System.currentTimeMillis() < end) {
            // Returns the first logged request that starts with path. The 300 ms sleep lets the
            // reply be posted to the main looper before idle() runs it.
            server.requests.firstOrNull { it.startsWith(path) }?.let {
                Thread.sleep(300)
                shadowOf(Looper.getMainLooper()).idle()
                return it
            }
            Thread.sleep(50)
        }
        // If nothing matches after 10 s, the test fails and lists every request that was seen.
        throw AssertionError("no $path request; got ${server.requests}")
    }

    /**
     * Fills both fields and clicks submit. Any checks happen in the activity's click handler.
     */
    private fun submit(activity: Activity, first: String, second: String) {
        activity.findViewById<EditText>(R.id.password1).setText(first)
        activity.findViewById<EditText>(R.id.password2).setText(second)
        activity.findViewById<Button>(R.id.submitButton).performClick()
    }

    private fun visibility(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility

    @Test
    fun equalPasscodesAreSentAsSetConfigAndTheRefusalShowsTheFormAgain() {
        val screen = Robolectric.buildActivity(DevicePasswordAC::class.java).setup().get()
        awaitRequest("/check_license.php")   // licence refused: the form stays
        assertEquals(View.VISIBLE, visibility(screen, R.id.contentLayout))

        // The spaces around the first entry do not prevent a match. " 1234 " pairs with "1234" and
        // is sent as password=1234.
        submit(screen, " 1234 ", "1234")
        val request = awaitRequest("/set_config.php")
        assertTrue(request, request.contains("password=1234"))
        assertTrue(request, request.contains("hwid=mdm-device-1"))
        assertTrue(request, request.contains("brand=g_generic"))
        // set_config answered "ERROR 20": the form is shown again and the screen stays open.
        assertEquals(View.GONE, visibility(screen, R.id.progressBar))
        assertEquals(View.VISIBLE, visibility(screen, R.id.contentLayout))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun shortOrDifferentPasscodesShowTheMessageAndSendNothing() {
        val screen = Robolectric.buildActivity(DevicePasswordAC::class.java).setup().get()
        // Starting from whatever dialog was latest, each submission must raise a new dialog rather
        // than leave the old one on top.
        var last = ShadowAlertDialog.getLatestAlertDialog()
        // "123" is equal but shorter than 4 digits, while "1234" and "1235" are long enough but
        // differ. Both cases get the same message.
        for ((first, second) in listOf("123" to "123", "1234" to "1235")) {
            submit(screen, first, second)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertNotSame(last, dialog)
            assertEquals(mismatch, shadowOf(dialog).message)
            last = dialog
        }
        // Gives any request that was wrongly sent time to reach the server before checking that no
        // set_config arrived.
        Thread.sleep(300)
        assertFalse(server.requests.any { it.startsWith("/set_config.php") })
        assertEquals(View.VISIBLE, visibility(screen, R.id.contentLayout))
    }

    @Test
    fun aPasscodeAlreadyInTheServerConfigClosesTheScreenWithOk() {
        val controller = Robolectric.buildActivity(DevicePasswordAC::class.java).setup()
        val screen = controller.get()
        // A config with lock set but an empty password keeps the form open.
        screen.onConfigReceived(hashMapOf("lock" to "1", "password" to ""))
        assertFalse(screen.isFinishing)
        assertEquals(View.VISIBLE, visibility(screen, R.id.contentLayout))
        // A non-empty password finishes the screen with RESULT_OK.
        screen.onConfigReceived(hashMapOf("password" to "1234"))
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }
}
