/*
 * Drives FCMService under Robolectric by building RemoteMessages and passing them to
 * onMessageReceived. It then checks the notification count kept in PrefManager and the
 * notifications posted through the shadowed NotificationManager. Before each test the cached
 * config map is put on the application and the count is reset to 0, so each asserted count belongs
 * to that test alone. One test clears that cache and points the service at a local
 * MobileServerStandIn, then drives the main looper until a check_license request is sent and its
 * refusal is handled. The last test only checks that onNewToken stores the new token.
 */
package com.talrador.mobilesecurity.dms

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import com.TalraDor.common.PartnerServices
import com.google.firebase.messaging.RemoteMessage
import com.talrador.mobilesecurity.MobileSecurityBaseApplication
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.ui.UnSecureWebViewAC
import com.talrador.standin.mobile.MobileServerStandIn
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
class FCMServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This map is stored as the application's configDataMap before each test. The expected page
     * URL is derived from the same map through PartnerServices, so changing brand or member_id
     * changes both sides of that assertion.
     */
    private val config = hashMapOf("brand" to "g_generic", "member_id" to "M42")
    /**
     * This is a getter, so each read takes a fresh list of everything posted so far in the current
     * test.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun cachedConfig() {
        (app as MobileSecurityBaseApplication).configDataMap = config
        PrefManager.getInstance(app).dmsNotificationCount = 0 // PrefManager outlives each test's application
    }

    /**
     * Each call sets up a new FCMService instance. Anything shared between two calls therefore has
     * to live in PrefManager or the application, not in the service.
     */
    private fun receive(vararg data: Pair<String, String>) {
        val message = RemoteMessage.Builder("hermes@fcm").apply { data.forEach { addData(it.first, it.second) } }.build()
        Robolectric.setupService(FCMService::class.java).onMessageReceived(message)
    }

    /**
     * Keeps idling while condition holds, for up to ms milliseconds, draining main-looper work
     * every 20 ms so that replies from background threads get run. With { true } it simply idles
     * for the whole ms.
     */
    private fun idleWhile(ms: Long, condition: () -> Boolean) {
        val end = java.lang.System.currentTimeMillis() + ms
        while (condition() && java.lang.System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aMessageRaisesTheCountAndPostsANotificationOpeningTheDataMonitoringPage() {
        receive("title" to "Data alert", "body" to "Your e-mail was found in a leak")

        assertEquals(1, PrefManager.getInstance(app).dmsNotificationCount)
        val notification = notifications.single()
        assertEquals("Data alert", shadowOf(notification).contentTitle)
        // The last saved intent of the content PendingIntent is the one the notification opens.
        // Both its target class and its url extra are checked.
        val opened = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(UnSecureWebViewAC::class.java.name, opened.component?.className)
        assertEquals(PartnerServices().dataMonitoringURLFromConfig(config), opened.getStringExtra("url"))
    }

    @Test
    fun everyMessageIsCountedButOnlyOnesWithTitleAndBodyAreShown() {
        receive("body" to "no title")
        // This message carries its title and body only under the gcm.n. keys and is still shown.
        // The first message lacks a title and is only counted, giving 2 counted and 1 shown.
        receive("gcm.n.e" to "1", "gcm.n.title" to "Alert", "gcm.n.body" to "From the notification payload")

        assertEquals(2, PrefManager.getInstance(app).dmsNotificationCount)
        assertEquals(listOf("Alert"), notifications.map { shadowOf(it).contentTitle.toString() })
    }

    @Test
    fun withoutCachedConfigTheConfigIsAskedForAndARefusedLicenceShowsNothing() {
        (app as MobileSecurityBaseApplication).configDataMap = null
        // Gives the device a fixed ANDROID_ID for any request the service builds while the config
        // is missing.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "hw-1")
        val server = MobileServerStandIn().apply { startAndPoint() }
        try {
            receive("title" to "Data alert", "body" to "b")
            // Waits up to 10 s until the server has logged at least one request.
            idleWhile(10_000) { server.requests.isEmpty() }
            idleWhile(1_000) { true } // the refusal comes back
            // Passing the request list as the message shows what was actually asked for when the
            // assertion fails. Every logged request must be a check_license query.
            assertTrue(server.requests.toString(), server.requests.isNotEmpty() && server.requests.all { it.startsWith("/check_license.php?") })
            // The message is counted even though the refused licence keeps it from being shown, so
            // the count is 1 while no notification exists.
            assertEquals(1, PrefManager.getInstance(app).dmsNotificationCount)
            assertTrue(notifications.isEmpty())
        } finally {
            server.stop()
        }
    }

    @Test
    fun aNewTokenIsStored() {
        Robolectric.setupService(FCMService::class.java).onNewToken("token-2")
        assertEquals("token-2", PrefManager.getInstance(app).firebaseRegToken)
    }
}
