/*
 * Robolectric tests walk the library's start-up and registration screens: EULA, network wait,
 * update check, root warning, licence check, login, device replacement and device password. Each
 * screen is built through its lifecycle and judged by the activity it starts once it finishes, or
 * by the alert it shows. Server behaviour comes from MobileServerStandIn, UpdateServerStandIn or a
 * ReplyServer. Each server is stopped in finally, as is every process-wide setting a test changes:
 * the simulated certificate failure, the simulated root and the default SSL socket factory.
 */
package com.TalraDor.securebrowserlibv2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import org.robolectric.RuntimeEnvironment
import com.TalraDor.appConfiguration.AppConfigBase
import com.TalraDor.common.CertificatePinner
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.ui.SecureBrowserAC
import com.talrador.mobilesecurity.ui.SecureBrowserIntroAC
import com.talrador.standin.mobile.MobileServerStandIn
import com.talrador.standin.update.UpdateServerStandIn
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class LibraryFlowTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val appConfig = AppConfigBase.getInstance()

    private fun <T : Activity> start(cls: Class<T>) = Robolectric.buildActivity(cls, Intent(context, cls)).setup().get()

    /** The screen the activity went on to, once it has finished. */
    private fun next(activity: Activity): String? {
        // Screens move on only after a worker thread answers, so this waits for the finish. It
        // returns null when the activity finished without starting another.
        waitFor { activity.isFinishing }
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    /**
     * The server is stopped even when the block throws, so a failing test leaves no server running
     * and no property still pointing at it.
     */
    private fun withStandIn(block: (MobileServerStandIn) -> Unit) {
        val server = MobileServerStandIn().apply { startAndPoint() }
        try { block(server) } finally { server.stop() }
    }

    /**
     * A null active network reads as offline; a connected Wi-Fi NetworkInfo reads as online.
     */
    private fun setOnline(online: Boolean) = shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        if (online) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)

    @Test
    fun licenceCheckAgainstTheRefusingServerOpensLogin() = withStandIn { server ->
        assertEquals(LoginAC::class.java.name, next(start(CheckLicenseAC::class.java)))
        // The licence check sends exactly one request, and that request carries the device's hwid.
        assertTrue(server.requests.single().startsWith("/check_license.php?hwid="))
    }

    @Test
    fun licenceRoutingSendsAPinFailureToTheFatalScreenAndASuccessToIntroThenBrowser() = withStandIn {
        // The simulated pin failure routes to the fatal screen; finally resets it so later checks
        // use the real result.
        AppConfig.instance.certificateFailureSimulated = true
        try {
            assertEquals(CertificatePinningFatalAC::class.java.name, next(start(CheckLicenseAC::class.java)))
        } finally { AppConfig.instance.certificateFailureSimulated = false }
        for (expected in listOf(SecureBrowserIntroAC::class.java, SecureBrowserAC::class.java)) {
            // The activity is only created and its success callback is called directly. The first
            // call leads to the intro and the second, with the same argument, goes straight to the
            // browser, so the route depends on state kept between the two runs.
            val check = Robolectric.buildActivity(CheckLicenseAC::class.java).create().get()
            check.onLicenseCheckSuccess(false)
            assertEquals(expected.name, next(check))
        }
    }

    @Test
    fun loginChecksTheFormThenSendsTheRegistrationAndShowsTheRefusal() = withStandIn { server ->
        val login = start(LoginAC::class.java)
        // Fills both fields, presses register and returns the newest alert's message; the form
        // errors appear without any network wait.
        fun register(member: String, name: String): String? {
            login.membershipNumber.setText(member); login.userDeviceName.setText(name)
            login.findViewById<View>(R.id.registerButton).performClick()
            return alertText()
        }
        // The checks run in order: an empty member number first, then an empty phone name, then a
        // member number that is not all digits.
        assertEquals(context.getString(R.string._MembershipNumberEmpty_), register("", "Phone"))
        assertEquals(context.getString(R.string._PhoneNameEmpty_), register("12a", ""))
        assertEquals(context.getString(R.string._MembershipNumberParseWarning_), register("12a", "Phone"))
        register("12345", "My Phone")
        // A valid form sends the request, and the refusal shows up as the generic failure alert
        // only after the worker answers.
        waitFor { alertText() == context.getString(R.string._RegisterFailGeneric1_) }
        assertTrue(server.requests.single().startsWith("/register.php?member_id=12345&hwid="))
        assertTrue(server.requests.single().contains("&phone_os=ANDROID&phone_version=35&dob="))
        assertTrue(server.requests.single().endsWith("&phone_label=My+Phone&brand=" + appConfig.brand))
        // After the failure the register button is enabled again, so the user can retry.
        assertTrue(login.findViewById<View>(R.id.registerButton).isEnabled)
    }

    @Test
    fun aFullDeviceListOpensTheDeviceChoiceAndTheChosenDeviceIsReplaced() {
        // The first registration reply lists one registered phone, which makes login open
        // DeleteRegisteredDeviceAC. The second request, the one naming the device to delete, gets
        // "error 20".
        val server = ReplyServer { if (it.contains("deletee_id")) "error 20" else
            "error 34: <registered><phone label=\"Old Phone\" os=\"android\" version=\"9\">ID7</phone></registered>" }
        try {
            val login = start(LoginAC::class.java)
            login.membershipNumber.setText("12345"); login.userDeviceName.setText("New")
            login.findViewById<View>(R.id.registerButton).performClick()
            waitFor { shadowOf(login).peekNextStartedActivity() != null }
            // The choice screen is built from the intent login actually started, so it shows the
            // parsed device list.
            val choice = Robolectric.buildActivity(DeleteRegisteredDeviceAC::class.java, shadowOf(login).nextStartedActivity).setup().get()
            shadowOf(choice.findViewById<ListView>(R.id.deviceList)).performItemClick(0)
            choice.findViewById<View>(R.id.doneButton).performClick()
            // Done asks for confirmation, and its positive button ends the choice screen with
            // RESULT_OK.
            clickAlert()
            assertEquals(Activity.RESULT_OK, shadowOf(choice).resultCode)
            // Handing RESULT_OK back to login makes it send the registration again, with the
            // chosen device's id and its URL-encoded label appended.
            shadowOf(login).receiveResult(Intent(context, DeleteRegisteredDeviceAC::class.java), Activity.RESULT_OK, null)
            waitFor { server.requests.size == 2 }
            assertTrue(server.requests[1].endsWith("&deletee_id=ID7&deletee_label=Old+Phone"))
        } finally { server.stop() }
    }

    @Test
    fun theChosenDeviceIsReplacedWhenTheAppWasInTheBackgroundBeforeTheConfirm() {
        // The static fields LoginAC normally fills are set directly, so the choice screen runs
        // without a login first.
        LoginAC.registeredDevices = mutableListOf(mapOf("label" to "Old Phone", "os" to "android", "version" to "9", "internalID" to "ID7"))
        LoginAC.deviceToReplace = HashMap()
        val controller = Robolectric.buildActivity(DeleteRegisteredDeviceAC::class.java).setup()
        shadowOf(controller.get().findViewById<ListView>(R.id.deviceList)).performItemClick(0)
        controller.get().findViewById<View>(R.id.doneButton).performClick()
        // The screen goes to the background and comes back between Done and the confirm; the
        // dialog still works and the choice still lands in deviceToReplace.
        controller.pause().stop().restart().start().resume()
        clickAlert()
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        assertEquals("ID7", LoginAC.deviceToReplace["internalID"])
    }

    @Test
    fun eulaDeclineWarnsAndAcceptGoesToTheUpdateCheckOrWaitsForTheNetwork() {
        val eula = start(EulaAC::class.java)
        // Decline only warns and leaves the screen open; accept records acceptance and moves to
        // the update check.
        eula.findViewById<View>(R.id.rejectButton).performClick()
        assertEquals(context.getString(R.string._DeclineSelected_), alertText())
        eula.findViewById<View>(R.id.acceptButton).performClick()
        assertEquals(UpdateCheckAC::class.java.name, next(eula))
        assertTrue(appConfig.isEulaAccepted)

        // While offline, accept leads to NoInternetAC, which moves on to the update check once a
        // connectivity broadcast finds the device online.
        setOnline(false)
        val offline = start(EulaAC::class.java)
        offline.findViewById<View>(R.id.acceptButton).performClick()
        assertEquals(NoInternetAC::class.java.name, next(offline))
        val noInternet = start(NoInternetAC::class.java)
        setOnline(true)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The broadcast is delivered through the main looper, so idling is needed before the
        // screen can react.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(UpdateCheckAC::class.java.name, next(noInternet))
    }

    @Test
    fun updateCheckRoutesMandatoryRecommendedAndRootedDevices() {
        // With minimum 1.0 the update check routes to MandatoryUpdateAC; with the minimum lowered
        // to 0 it shows a recommendation, whose positive button leads on to the licence check.
        val server = UpdateServerStandIn(latestVersion = "2.0", minimumVersion = "1.0").apply { startAndPoint() }
        try {
            assertEquals(MandatoryUpdateAC::class.java.name, next(start(UpdateCheckAC::class.java)))
            server.minimumVersion = "0"
            val recommended = start(UpdateCheckAC::class.java)
            waitFor { alertText() == context.getString(R.string._UpdateRecommendedMessage_) }
            clickAlert()
            assertEquals(CheckLicenseAC::class.java.name, next(recommended))
            // With no newer version offered, the simulated root routes to RootDetectedAC, whose OK
            // continues to the licence check.
            server.latestVersion = "0"
            appConfig.setSimulateDeviceRooted(true)
            assertEquals(RootDetectedAC::class.java.name, next(start(UpdateCheckAC::class.java)))
            val rooted = start(RootDetectedAC::class.java)
            rooted.findViewById<View>(R.id.okButton).performClick()
            assertEquals(CheckLicenseAC::class.java.name, next(rooted))
            assertEquals(CheckLicenseAC::class.java.name, next(start(UpdateCheckAC::class.java)))   // checked today, ignored root
        } finally { server.stop(); appConfig.setSimulateDeviceRooted(false) }
    }

    @Test
    fun devicePasswordAsksForAPasscodeAndSendsIt() = withStandIn { server ->
        val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(CertificatePinner(context, "mobileCert").sslSocketFactory)   // the device trusts the server
        try {
            val screen = start(DevicePasswordAC::class.java)
            // The form appears only after the screen's own server request has been answered.
            waitFor { screen.findViewById<View>(R.id.submitButton).isShown }
            // A two-digit passcode is refused with an alert, and the screen does not finish.
            screen.password1.setText("12"); screen.password2.setText("12")
            screen.findViewById<View>(R.id.submitButton).performClick()
            assertFalse(alertText().isNullOrEmpty())
            screen.password1.setText("1234"); screen.password2.setText("1234")
            screen.findViewById<View>(R.id.submitButton).performClick()
            waitFor { screen.isFinishing }
            // An accepted passcode is sent as a set_config request with the password last, and the
            // screen finishes with RESULT_OK.
            assertTrue(server.requests.last().startsWith("/set_config.php?hwid="))
            assertTrue(server.requests.last().endsWith("&password=1234"))
            assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        } finally { HttpsURLConnection.setDefaultSSLSocketFactory(trusted) }
    }

    @Test
    fun devicePasswordAsksForThePasscodeAgainAfterARotation() = withStandIn {
        val controller = Robolectric.buildActivity(DevicePasswordAC::class.java).setup()
        val rotatedAway = controller.get()
        // Recreating the activity stands for a rotation. The old instance then receives a late
        // config reply, and the new instance must still reach its form.
        val screen = controller.recreate().get()
        rotatedAway.onServerConfigResult(null, null, null, false, false, null, null)   // its request's reply comes late
        waitFor { screen.findViewById<View>(R.id.submitButton).isShown }
    }

}
