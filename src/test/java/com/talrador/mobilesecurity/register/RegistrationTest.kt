package com.talrador.mobilesecurity.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import com.talrador.mobilesecurity.MobileSecurityBaseApplication
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.getconfig.GetConfigContract
import com.talrador.mobilesecurity.getconfig.SetConfigContract
import com.talrador.mobilesecurity.getconfig.presenter.GetConfigPresenter
import com.talrador.mobilesecurity.getconfig.presenter.SetConfigPresenter
import com.talrador.mobilesecurity.network.SBTrustManager
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.presenter.*
import com.talrador.mobilesecurity.register.ui.*
import com.talrador.mobilesecurity.ui.Dashboard
import com.talrador.mobilesecurity.ui.DeleteRegisteredDeviceAC
import com.talrador.mobilesecurity.utils.DigestUtils
import com.talrador.standin.mobile.MobileServerStandIn
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.HashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mobile = MobileServerStandIn()
    private val platformSockets: SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    /**
     * Two phones are listed. 7002, "Tablet", is the one later chosen for replacement.
     */
    private val devices = """<registered><phone label="Old phone" os="ANDROID" version="33" hwid="hw-old" brand="g_generic">7001</phone>""" +
        """<phone label="Tablet" os="ANDROID" version="34" hwid="hw-tab" brand="g_generic">7002</phone></registered>"""

    @Before
    fun pointAtTheStandIn() {
        mobile.startAndPoint()
        // This id is sent as hwid=a1b2c3d4.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        // get_info uses the platform's trust: let it trust the stand-in's (pinned) certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(SBTrustManager(app, "mobileCert").getSslSocketFactory())
    }

    @After
    fun stop() {
        mobile.stop()
        HttpsURLConnection.setDefaultSSLSocketFactory(platformSockets)
    }

    private fun idleUntil(done: () -> Boolean) {
        // That is 300 rounds with 20 ms pauses, so at least 6 seconds before failing.
        repeat(300) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /**
     * Dialogs are DialogFragments tagged "dialog". The result is null while none is shown.
     */
    private fun alert(activity: FragmentActivity): AlertDialog? =
        (activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment?)?.dialog as AlertDialog?

    private fun alertText(activity: FragmentActivity) = alert(activity)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun form(): RegistrationActivity = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()

    private fun submit(activity: RegistrationActivity, email: String, member: String, device: String) {
        activity.findViewById<EditText>(R.id.editLoginEmailAddress).setText(email)
        activity.findViewById<EditText>(R.id.editMembershipNumber).setText(member)
        activity.findViewById<EditText>(R.id.editDeviceName).setText(device)
        activity.findViewById<Button>(R.id.buttonVerifyIdentity).performClick()
        idle()
    }

    @Test
    fun eachValidationFailureShowsItsMessageAndSendsNothing() {
        val activity = form()
        // An empty email shows both the alert and the field error.
        submit(activity, "", "12345", "Pixel 7")
        assertEquals(app.getString(R.string._EmailAddressEmpty_), alertText(activity))
        assertEquals(app.getString(R.string._EmailAddressEmpty_), activity.findViewById<EditText>(R.id.editLoginEmailAddress).error)
        submit(activity, "jane@example.com", "", "Pixel 7")
        assertEquals(app.getString(R.string._MembershipNumberEmpty_), activity.findViewById<EditText>(R.id.editMembershipNumber).error)
        // A 31-character device name is refused as too long.
        submit(activity, "jane@example.com", "12345", "x".repeat(31))
        assertEquals(app.getString(R.string._PhoneNameTooLong_), alertText(activity))
        // This gives any stray request time to land before checking that none was sent.
        Thread.sleep(200)
        assertTrue(mobile.requests.isEmpty())
    }

    @Test
    fun aValidFormAsksGetInfoThenRegistersAndShowsTheLicenceServersRefusal() {
        val activity = form()
        submit(activity, "jane@example.com", "12345", "Pixel 7")
        idleUntil { alertText(activity) != null }
        assertEquals(app.getString(R.string._RegistrationFail1Message_), alertText(activity))
        // get_info goes first with only brand and member_id. register.php must be the second
        // request.
        assertEquals("/get_info.php?brand=g_generic&member_id=12345", mobile.requests[0])
        val register = mobile.requests[1]
        // '@' is sent as %40 and a space as %20. otp is empty for this brand.
        for (pair in listOf("member_id=12345", "email=jane%40example.com", "phone_label=Pixel%207", "otp=",
                "brand=g_generic", "phone_os=ANDROID", "hwid=a1b2c3d4", "hwid_version=2")) {
            assertTrue(register, register.startsWith("/register.php?") && register.contains(pair))
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun leavingWhileTheLookupIsInFlightDoesNotCrash() {
        val controller = Robolectric.buildActivity(RegistrationActivity::class.java).setup()
        submit(controller.get(), "jane@example.com", "12345", "Pixel 7")
        // The activity is destroyed before the lookup answers. The test passes if the later idle
        // does not throw.
        controller.pause().stop().destroy()
        idleUntil { mobile.requests.isNotEmpty() }
        Thread.sleep(300)
        idle() // the lookup's answer reaches a fragment with no view
    }

    @Test
    fun eachStylePresenterSendsItsKeysAndGetsTheRefusal() {
        val refusals = ArrayList<Int>()
        val view = object : RegistrationContract.View {
            override fun onRegistrationFailed(errorCode: Int) { refusals.add(errorCode) }
            override fun onRegistrationSuccess() = fail("the licence server refuses")
            override fun onCertificateInvalid() = fail("the stand-in's certificate is the pinned one")
            override fun onRegistrationFailed(errorCode: Int, data: String) = fail(data)
            override fun onRegistrationValidationFailed(reasonCode: Int) = fail("valid creds refused: $reasonCode")
            override fun onNetworkconnectionFailed() = fail("loopback is reachable")
            override fun setPresenter(presenter: RegistrationContract.Presenter) {}
        }
        val (config, system) = AppConfig.instance to System.getInstance(app)
        // Styles 2 and 8 send the email as member_id and the code as activation_code.
        val byEmail = listOf("member_id=jane%40example.com", "activation_code=123456")
        val styles = listOf(
            RegistrationStyle2Presenter(view, config, system) to byEmail,
            RegistrationStyle3Presenter(view, config, system) to listOf("member_id=123456", "email=jane%40example.com", "phone_label=Pixel%207"),
            RegistrationStyle4Presenter(view, config, system) to listOf("member_id=123456", "phone_label=Pixel%207", "last_name=Doe"),
            RegistrationStyle7Presenter(view, config, system) to listOf("member_id=123456", "email=jane%40example.com", "phone_label=Pixel%207"),
            RegistrationStyle8Presenter(view, config, system) to byEmail,
            RegistrationStyle9Presenter(view, config, system) to listOf("member_id=${DigestUtils.sha256("jane@example.com")}", "activation_code=123456"))
        val trust = SBTrustManager(app, "mobileCert")
        for ((i, style) in styles.withIndex()) {
            style.first.start()
            style.first.login(RegistrationCreds("jane@example.com", "Pixel 7", "123456", lastName = "Doe"), trust.getSslSocketFactory()!!, trust)
            // Each presenter is awaited before the next one starts, so requests[i] belongs to
            // style i.
            idleUntil { refusals.size == i + 1 }
            style.second.forEach { assertTrue(it, mobile.requests[i].startsWith("/register.php?") && mobile.requests[i].contains(it)) }
        }
        // Every style must get code 20.
        assertEquals(List(6) { 20 }, refusals)
        // A fresh presenter's device-replacing login goes out over the TLS settings it is given.
        RegistrationStyle3Presenter(view, config, system).run {
            start(); login(RegistrationCreds("jane@example.com", "Pixel 7", "123456"), "7002", "Tablet", trust.getSslSocketFactory()!!, trust)
        }
        idleUntil { refusals.size == 7 }
        // The seventh request is the device-replacing one.
        assertTrue(mobile.requests[6].contains("deletee_id=7002"))
    }

    @Test
    fun aFailureTheUserOnceIgnoredLetsNoUnpinnedCertificateThrough() {
        // This is a certificate from the platform's default trust store, which is not the pinned
        // one.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
        val unpinned = (factory.trustManagers[0] as X509TrustManager).acceptedIssuers.first()
        PrefManager.getInstance(app).certificateFailureIgnored = true
        try {
            // Even with the ignore flag set, checking a certificate that is not pinned must throw.
            assertTrue(runCatching { SBTrustManager(app, "mobileCert").checkServerTrusted(arrayOf(unpinned), "RSA") }.isFailure)
        } finally {
            PrefManager.getInstance(app).certificateFailureIgnored = false
        }
    }

    @Test
    fun theOtpBrandSendsTheOtpMarkerAndItsSuccessOpensTheOtpScreen() {
        // Port 0 lets the system pick a free port, which is read back from address.port.
        val api = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A get_info reply naming ca_demo_fr is what selects the OTP flow here.
        api.createContext("/get_info.php") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("""[{"brand":"ca_demo_fr"}]""".toByteArray()) } }
        api.start()
        java.lang.System.setProperty("ms.apiServer", "http://127.0.0.1:${api.address.port}")
        try {
            val activity = form()
            submit(activity, "jane@example.com", "12345", "Pixel 7")
            idleUntil { mobile.requests.isNotEmpty() && alertText(activity) != null }
            // The OTP brand must send this exact marker as otp.
            assertTrue(mobile.requests[0].contains("otp=OTP_SECRET_PLACEHOLDER"))
            activity.onRegistrationSuccess() // what an OK reply to that request calls
            idle()
            assertTrue(activity.supportFragmentManager.findFragmentByTag("registration_otp_frag")!!.isAdded)
            activity.findViewById<Button>(R.id.buttonOtpContinue).performClick()
            idle()
            // Continuing with an empty code shows the empty-code message.
            assertEquals(app.getString(R.string._OtpCodeEmpty_), alertText(activity))
        } finally {
            api.stop(0)
        }
    }

    @Test
    fun theOtpScreenOutlivesRotationAndProcessDeath() {
        val controller = Robolectric.buildActivity(RegistrationActivity::class.java).setup()
        val first = controller.get().supportFragmentManager.findFragmentByTag("registration_frag") as RegistrationFragment
        // The creds are set before success so that the OTP screen receives them.
        first.creds = RegistrationCreds("jane@example.com", "Pixel 7", "12345", "OTP_SECRET_PLACEHOLDER")
        controller.get().onRegistrationSuccess() // a code was sent: the OTP screen opens
        idle()
        // recreate covers rotation. The saved state restored into a new activity covers process
        // death.
        controller.recreate()
        val state = Bundle().also { controller.saveInstanceState(it) }
        for (activity in listOf(controller.get(), Robolectric.buildActivity(RegistrationActivity::class.java).setup(state).get())) {
            val otp = activity.supportFragmentManager.findFragmentByTag("registration_otp_frag") as RegistrationOtpFragment
            assertNull(activity.supportFragmentManager.findFragmentByTag("registration_frag"))
            assertSame(otp, activity.registerView)
            // The member id must survive both routes.
            assertEquals("12345", otp.registrationCreds.memberIdOrCode)
        }
    }

    @Test
    fun theConfigFetchAfterARegistrationStopsAtTheLicenceCheck() {
        var licenceRefused = false
        val view = object : GetConfigContract.View {
            override fun onConfigReceived(configDataMap: HashMap<String, String>) = fail("config without a licence")
            override fun onConfigFailed(errorCode: Int) {}
            override fun onConfigFailed(errorCode: Int, data: String) {}
            override fun onCheckLicenseFailed() { licenceRefused = true }
            override fun onCertificateInvalid() = fail("the stand-in's certificate is the pinned one")
            override fun onNetworkconnectionFailed() {}
            override fun setPresenter(presenter: GetConfigContract.Presenter) {}
        }
        val presenter = GetConfigPresenter(view, AppConfig.instance, System.getInstance(app))
        val trust = SBTrustManager(app, "mobileCert")
        presenter.start()
        presenter.getConfig(trust.getSslSocketFactory()!!, trust)
        idleUntil { licenceRefused }
        // After the licence refusal, only check_license requests may have been sent, each carrying
        // the hwid.
        assertTrue(mobile.requests.all { it.startsWith("/check_license.php") && it.contains("hwid=a1b2c3d4") })
    }

    @Test
    fun aRequestThatFailsEndsInTheViewsFailureCallback() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { // the licence is valid, every other call gets a server error
            val ok = it.requestURI.path == "/check_license.php"
            it.sendResponseHeaders(if (ok) 200 else 500, 0); it.responseBody.use { out -> if (ok) out.write("OK".toByteArray()) }
        }
        server.start()
        java.lang.System.setProperty("ms.mobileServer", "http://127.0.0.1:${server.address.port}")
        val calls = ArrayList<String>()
        @Suppress("UNCHECKED_CAST")
        fun <T> view(type: Class<T>) = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args -> calls.add("${m.name}${args.orEmpty().toList()}"); null } as T
        val (config, system, trust) = Triple(AppConfig.instance, System.getInstance(app), SBTrustManager(app, "mobileCert"))
        val sockets = trust.getSslSocketFactory()!!
        GetConfigPresenter(view(GetConfigContract.View::class.java), config, system).run { start(); getConfig(sockets, trust) }
        SetConfigPresenter(view(SetConfigContract.View::class.java), system).run { start(); setConfig("1234", sockets, trust) }
        DeRegistrationPresenter(view(DeRegistrationContract.View::class.java), config, system).run { start(); logout(hashMapOf("hwid" to "a1b2c3d4"), sockets, trust) }
        SubscribePresenter(view(SubscribeContract.View::class.java), config, system).run { start(); subscribe(hashMapOf("hwid" to "a1b2c3d4"), sockets, trust) }
        object : BaseLoginPresenter(view(RegistrationContract.View::class.java), config, system) {
            override fun getMapFromLoginCredentials(registrationCreds: RegistrationCreds) = HashMap<String, String>()
            override fun login(creds: RegistrationCreds, socketFactory: SSLSocketFactory, tm: X509TrustManager) {}
            override fun login(creds: RegistrationCreds, deviceId: String, deviceLable: String, socketFactory: SSLSocketFactory, tm: X509TrustManager) {}
        }.run { start(); login(RegistrationCreds("jane@example.com", "Pixel 7", "12345"), Schedulers.io(), AndroidSchedulers.mainThread()) }
        idleUntil { calls.size == 5 }
        // A set is compared because the five calls finish in any order. Every failure must carry
        // code 0.
        assertEquals(setOf("onConfigFailed[0]", "onConfigUpdateFailed[0]", "onDeRegistrationFailed[0]", "onSubscribeFailed[0]", "onRegistrationFailed[0]"), calls.toSet())
        // With the server gone, even the licence check must end in onConfigFailed[0], not the
        // network callback.
        server.stop(0) // now the licence check itself cannot connect
        GetConfigPresenter(view(GetConfigContract.View::class.java), config, system).run { start(); getConfig(sockets, trust) }
        idleUntil { calls.size == 6 }
        assertEquals("onConfigFailed[0]", calls[5])
    }

    @Test
    fun aReceivedConfigIsStoredAndOpensTheDashboard() {
        val activity = form()
        val config = hashMapOf("member_id" to "12345", "brand" to "g_generic", "first_name" to "{\"logout\":true}")
        RegistrationConfigView(activity).onConfigReceived(config)
        // The received map is kept unchanged in the application.
        assertEquals(config, (app as MobileSecurityBaseApplication).configDataMap)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(Dashboard::class.java.name, next.component!!.className)
        assertEquals("success", next.getStringExtra("registration"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun error34OpensTheDeviceListAndTheChosenDeviceIsReplaced() {
        val activity = form()
        submit(activity, "jane@example.com", "12345", "Pixel 7") // the first login, refused
        idleUntil { alertText(activity) != null }
        // The refusal dialog is dismissed before error 34 is raised.
        alert(activity)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val fragment = activity.supportFragmentManager.findFragmentByTag("registration_frag") as RegistrationFragment
        fragment.onRegistrationFailed(34, devices) // what an error 34 with the device list calls
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(DeleteRegisteredDeviceAC::class.java.name, picker.component!!.className)

        val list = Robolectric.buildActivity(DeleteRegisteredDeviceAC::class.java, picker).setup().get()
        idle()
        assertEquals(app.getString(R.string._DeviceLimitReachedWarning_), alertText(list))
        alert(list)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val rows = list.findViewById<RecyclerView>(R.id.registeredDevicesListView)
        // Measuring and laying out the list creates the view holders that
        // findViewHolderForAdapterPosition needs.
        rows.measure(0, 0); rows.layout(0, 0, 480, 800)
        assertEquals(2, rows.adapter!!.itemCount)
        val replace = list.findViewById<Button>(R.id.buttonReplace)
        // Replace stays disabled until a row is chosen.
        assertTrue(!replace.isEnabled)
        // Position 1 is the second phone, 7002.
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        replace.performClick()
        idle()
        assertEquals(app.getString(R.string._ReplaceDeviceConfirm_), alertText(list))
        alert(list)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val result = shadowOf(list).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        assertEquals(listOf("7002", "Tablet", "hw-tab", "g_generic"),
            listOf("device_id", "device_label", "device_hwid", "device_brand").map { result.getStringExtra(it) })

        // The picker's result is handed straight to the fragment.
        fragment.onActivityResult(10268, Activity.RESULT_OK, result)
        idleUntil { alertText(activity) == app.getString(R.string._RegistrationFail1Message_) }
        // The replacing login must carry both the id and the label of the chosen device.
        assertTrue(mobile.requests.last().run { startsWith("/register.php?") && contains("deletee_id=7002") && contains("deletee_label=Tablet") })
    }

    @Test
    fun aPhoneMissingAnAttributeEndsTheDeviceList() {
        // The brand attribute is removed from the second phone, so only the first is listed.
        val broken = devices.replace(""" brand="g_generic">7002""", ">7002")
        val intent = Intent(app, DeleteRegisteredDeviceAC::class.java).putExtra("device_list_string", broken)
        val list = Robolectric.buildActivity(DeleteRegisteredDeviceAC::class.java, intent).setup().get()
        assertEquals(1, list.findViewById<RecyclerView>(R.id.registeredDevicesListView).adapter!!.itemCount)
    }
}
