/*
 * Robolectric tests call the library's network checkers directly: both server-config checkers, the
 * HWID updater, the registration login handler and the phishing checker. Every callback appends
 * one line to a shared synchronized list, because answers arrive on worker threads, and waitFor
 * idles the main looper until the expected lines are there. Requests go either to
 * MobileServerStandIn, which turns each one down, or to a ReplyServer whose reply is chosen from
 * the request text. Each server is stopped in finally.
 */
package com.TalraDor.securebrowserlibv2

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import com.TalraDor.appConfiguration.AppConfigBase
import com.TalraDor.common.ServerConfigCheckResultInterface
import com.TalraDor.common.ServerConfigChecker
import com.TalraDor.common.ServerConfigCheckerWithIMEI
import com.TalraDor.hwidmigrate.HWIDUpdateListener
import com.TalraDor.hwidmigrate.HWIDUpdater
import com.TalraDor.loginUtils.LoginHandler
import com.TalraDor.loginUtils.LoginHandlerInterface
import com.TalraDor.secureBrowser.PhishingCheckResultInterface
import com.TalraDor.secureBrowser.PhishingChecker
import com.talrador.standin.mobile.MobileServerStandIn
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class CheckersTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val appConfig = AppConfigBase.getInstance()
    /**
     * Synchronized because checker callbacks add to it from worker threads while the test thread
     * reads it.
     */
    private val results: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val configResult = object : ServerConfigCheckResultInterface {
        // Flattens each config result into one string, so a whole result is compared at once; the
        // keys of all show which items were parsed from the reply.
        override fun onServerConfigResult(p: String?, f: String?, url: String?, lock: Boolean, wipe: Boolean, pw: String?, all: Map<String, String?>?) {
            results.add("config $p $f $url $lock $wipe $pw ${all?.keys}")
        }
        override fun onServerConfigCheckCertificateInvalid() { results.add("config certificate") }
    }

    @Test
    fun configHwidAndRegisterRequestsReportTheLicenceServersRefusal() {
        val server = MobileServerStandIn().apply { startAndPoint() }
        try {
            // All three requests start without waiting for one another and may finish in any
            // order, so results are compared as a set and request paths are sorted.
            ServerConfigCheckerWithIMEI(configResult, context, null).getConfigFromServer("http://page.example")
            HWIDUpdater(context, object : HWIDUpdateListener {
                override fun onHWIDMigrationSuccess() { results.add("hwid success") }
                override fun onHWIDMigrationFail() { results.add("hwid fail") }
            }).updateHWID()
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            LoginHandler(activity, object : LoginHandlerInterface {
                override fun OnRegistrationCompleted() { results.add("register ok") }
                override fun onRegistrationFailedCertificateFailure() { results.add("register certificate") }
                override fun onRegistrationFailedTooManyDevices() { results.add("register devices") }
                override fun onRegistrationAttemptFailed(result: Int) { results.add("register failed $result") }
            }).doRegister(appConfig.registrationURL() + "member_id=1&hwid=h&brand=" + appConfig.brand)
            waitFor { results.size == 3 }
            // Against the refusing server, the config result carries only the URL passed in and
            // one item keyed by the reply text, with lock and wipe both false.
            assertEquals(setOf("config null null http://page.example false false null [ERROR 20]", "hwid fail", "register failed 20"), results.toSet())
            assertEquals(listOf("/get_config.php", "/register.php", "/update_hwid.php"), server.requests.map { it.substringBefore('?') }.sorted())
        } finally { server.stop() }
    }

    @Test
    fun theConfigPasswordIsOnlyItsOwnItemsValue() {
        val server = ReplyServer { "excategory=30;lock=1;password=1234;first_name=Ann" }
        try {
            ServerConfigChecker(configResult, context, null).getConfigFromServer(null)
            waitFor { results.isNotEmpty() }
            // For the reply "excategory=30;lock=1;password=1234;first_name=Ann", the callback
            // receives "excategory=30", Ann, no URL, lock true, wipe false and password "1234",
            // which is the value of the password item alone.
            assertTrue(results.single(), results.single().startsWith("config excategory=30 Ann null true false 1234 "))
        } finally { server.stop() }
    }

    @Test
    fun aPhoneWhoseTelephonyIdIsRefusedSendsItsAndroidId() {
        // The app holds the permission, but the telephony shadow denies reading phone state, so
        // the checker sends ANDROID_ID "a1b2" as the hwid.
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        val server = ReplyServer { "excategory=30" }
        try {
            ServerConfigCheckerWithIMEI(configResult, context, null).getConfigFromServer(null)
            waitFor { results.isNotEmpty() }
            assertTrue(server.requests.single().startsWith("/get_config.php?hwid=a1b2&"))
        } finally { server.stop() }
    }

    @Test
    fun phishingRepliesFlagOnlyAPhishingVerdictAndTheOwnServerIsNotAsked() {
        val server = ReplyServer { when { it.contains("bad.example") -> "1 phishing http://alert.example/x"
            it.contains("err.example") -> "ERROR 20" else -> "0 clean" } }
        try {
            val checker = PhishingChecker(object : PhishingCheckResultInterface {
                override fun onPhishingCheckFailed(url: String) { results.add(url) }
                override fun onPhishingCheckCertificateInvalid() { results.add("certificate") }
            }, context, null)
            // The first URL starts with the app's own phishing-check server prefix and is never
            // sent, so only three of the four URLs reach the server.
            for (url in listOf(appConfig.phishLockCheckServerURLPrefix() + "/x", "http://ok.example", "http://err.example", "http://bad.example"))
                checker.doPhishCheck(url, null)
            // The 300 ms pause after the wait gives a late, unexpected callback time to appear
            // before the list is checked.
            waitFor { results.isNotEmpty() && server.requests.size == 3 }
            Thread.sleep(300)
            // Only bad.example's reply, which starts with "1", triggers a callback, and that
            // callback carries the URL from the reply; the replies "0 clean" and "ERROR 20" add
            // nothing.
            assertEquals(listOf("http://alert.example/x"), results)
            // Each request sends the page URL percent-encoded and ends with the same variant and
            // toplevel parameters.
            assertTrue(server.requests.all { it.startsWith("/check_url.php?url=http%3A%2F%2F") && it.endsWith("&variant=mobile&toplevel=yes") })
        } finally { server.stop() }
    }
}
