/*
 * Exercises HermesRepo against a local HermesServer built with a random key. The same key reaches
 * the app through the sentrykeys.hermesJwtKey property, and ms.hermesServer points the repo at the
 * server's URL. Each HermesRepo call reports back by a callback on the main thread, so await
 * drives the main looper until that callback arrives or the wait runs out, returning null on a
 * timeout. Tests subscribe first, then set and read the count, swap the key to get a refused
 * request, and unsubscribe. The Dashboard tests check that a count fetched from the server reaches
 * the badge and PrefManager, even after the activity is destroyed.
 */
package com.talrador.mobilesecurity.dms

import android.app.Application
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.ui.Dashboard
import com.talrador.standin.mobile.MobileServerStandIn
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.standin.hermes.HermesServer
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HermesRepoTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Two random UUID strings joined give a fresh 72-character key for every test instance, so no
     * test depends on a fixed value.
     */
    private val key = UUID.randomUUID().toString() + UUID.randomUUID()
    /**
     * The server is built with the same key the app is given, so only requests made under that key
     * are accepted.
     */
    private val server = HermesServer(key)

    @Before
    fun pointAtTheStandIn() {
        java.lang.System.setProperty("sentrykeys.hermesJwtKey", key) // read by the libsentrykeys stand-in
        java.lang.System.setProperty("ms.hermesServer", server.url)
        PrefManager.getInstance(app).apply { memberId = "M42"; dynamicBrandId = "generic" }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "hw-1")
    }

    @After
    fun stop() {
        server.stop()
        // Clearing both properties leaves later tests with neither the server URL nor the key.
        java.lang.System.clearProperty("ms.hermesServer")
        java.lang.System.clearProperty("sentrykeys.hermesJwtKey")
    }

    /**
     * Polls for up to waitMs, idling the main looper every 20 ms, until condition turns true.
     */
    private fun idleUntil(waitMs: Long = 10_000, condition: () -> Boolean) {
        val end = java.lang.System.currentTimeMillis() + waitMs
        while (!condition() && java.lang.System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs a HermesRepo call and waits for its callback, which comes on the main thread; null if none came. */
    private fun <T> await(waitMs: Long = 10_000, call: ((T) -> Unit) -> Unit): T? {
        // done is kept apart from result so that a callback delivering null still ends the wait.
        // result stays null when no callback comes in time.
        var result: T? = null
        var done = false
        call { result = it; done = true }
        idleUntil(waitMs) { done }
        return result
    }

    /**
     * Each helper wraps one HermesRepo call. The Unit-typed helpers return Unit on success and
     * null when no callback came within the wait.
     */
    private fun subscribe() = await<Unit> { done -> HermesRepo.subscribe(app, "fcm-token") { done(Unit) } }
    private fun setCount(count: Int, waitMs: Long = 10_000) = await<Unit>(waitMs) { done -> HermesRepo.setNotificationCount(app, count) { done(Unit) } }
    private fun getCount(waitMs: Long = 10_000) = await<Int>(waitMs) { done -> HermesRepo.getNotificationCount(app, done) }

    @Test
    fun aCountSetIsTheCountGotBackThroughSignedRequests() {
        subscribe()
        setCount(5)
        assertEquals(5, getCount())
    }

    @Test
    fun requestsSignedWithAnotherKeyAreRefusedAndUnsubscribingForgetsTheDevice() {
        subscribe()
        setCount(5)
        java.lang.System.setProperty("sentrykeys.hermesJwtKey", UUID.randomUUID().toString() + UUID.randomUUID())
        // Under a different key the set is refused and no callback arrives within 3 s, so the
        // result is null. The 5 stored earlier survives, as the next get shows once the original
        // key is restored.
        assertNull(setCount(0, waitMs = 3_000))
        java.lang.System.setProperty("sentrykeys.hermesJwtKey", key)
        assertEquals(5, getCount())

        // After unsubscribing, the server holds no subscription and a later get gets no callback
        // within 3 s.
        await<Unit> { done -> HermesRepo.unSubscribe(app, "generic", "M42", "hw-1") { done(Unit) } }
        assertTrue(server.subscriptions.isEmpty())
        assertNull(getCount(waitMs = 3_000))
    }

    /** Resumes the Dashboard with a stored registration, its badge count at 0 and [count] on Hermes. */
    private fun dashboardWithCountOnHermes(count: Int, beforeResume: () -> Unit = {}) = Robolectric.buildActivity(Dashboard::class.java).create().also { dashboard ->
        dashboard.get().saveConfigData(hashMapOf("member_id" to "M42", "brand" to "g_generic", "first_name" to "{}"))
        // The registration and the count are put on Hermes through HermesRepo before the activity
        // starts and resumes.
        subscribe()
        setCount(count)
        // Zeroing the local count means that a 3 seen later can only have come from Hermes.
        PrefManager.getInstance(app).apply { dmsNotificationCount = 0; lastGetConfigCheckTime = java.lang.System.currentTimeMillis() }
        // beforeResume runs after the Hermes setup calls have finished. A dispatcher swap made
        // here therefore holds back only the callbacks raised once the activity starts.
        beforeResume()
        dashboard.start().resume().visible()
    }

    @Test
    fun theDashboardBadgeShowsTheCountGotFromHermes() {
        val mobile = MobileServerStandIn().apply { startAndPoint() } // keeps any config check on this machine
        try {
            val dashboard = dashboardWithCountOnHermes(3)
            val badge = dashboard.get().findViewById<View>(R.id.dataMonitoringNotificationCountIcon)
            // The badge turns visible only after the reply is handled on the main thread, so the
            // looper is idled until it is visible or 10 s have passed.
            idleUntil { badge.visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, badge.visibility)
            assertEquals(3, PrefManager.getInstance(app).dmsNotificationCount)
        } finally {
            mobile.stop()
        }
    }

    @Test
    fun aCountArrivingAfterTheDashboardIsLeftIsStillSaved() {
        val mobile = MobileServerStandIn().apply { startAndPoint() }
        val main = StandardTestDispatcher() // holds HermesRepo's main-thread callbacks until it is run
        try {
            // The activity is paused, stopped and destroyed before the held callbacks run, so the
            // count can only be saved by work that outlives the activity.
            dashboardWithCountOnHermes(3) { Dispatchers.setMain(main) }.pause().stop().destroy()
            // Each poll runs every task queued on the test dispatcher and then checks whether
            // PrefManager now holds 3.
            idleUntil { main.scheduler.advanceUntilIdle(); PrefManager.getInstance(app).dmsNotificationCount == 3 }
            assertEquals(3, PrefManager.getInstance(app).dmsNotificationCount)
        } finally {
            // Restores the main dispatcher even when the test fails, so later tests get real
            // main-thread callbacks.
            Dispatchers.resetMain()
            mobile.stop()
        }
    }
}
