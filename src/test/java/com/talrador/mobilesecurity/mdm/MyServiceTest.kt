/*
 * Tests how MyService handles the server config. When started, the service asks the local
 * MobileServerStandIn for get_config with the device's ANDROID_ID and brand, and the refusal it
 * gets back neither locks nor wipes the device. onServerConfigResult is then called directly with
 * lock and wipe flags. The results are checked against the shadowed KeyguardManager and
 * DevicePolicyManager's wipe counter, first without the app as device admin and then with it.
 */
package com.talrador.mobilesecurity.mdm

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import com.talrador.standin.mobile.MobileServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    @Test
    fun startReadsTheServerConfigAndTheRefusalCarriesNoLockOrWipe() {
        shadowOf(dpm).setActiveAdmin(ComponentName(context, DeviceAdminManager::class.java))
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "mdm-device-2")
        val server = MobileServerStandIn()
        server.startAndPoint()
        try {
            // The wipe count is taken before the service starts, so only a wipe from this service
            // could change it.
            val wipes = shadowOf(dpm).wipeCalledTimes
            Robolectric.buildService(MyService::class.java).create().startCommand(0, 1)
            val end = java.lang.System.currentTimeMillis() + 10000
            // Polls every 50 ms, for up to 10 s, until the get_config request has been logged.
            while (server.requests.none { it.startsWith("/get_config.php") } && java.lang.System.currentTimeMillis() < end)
                Thread.sleep(50)
            val request = server.requests.first { it.startsWith("/get_config.php") }
            // The hwid is the ANDROID_ID set above, and brand follows it directly in the query.
            assertTrue(request, request.contains("hwid=mdm-device-2&brand=g_generic"))
            Thread.sleep(500)   // the "ERROR 20" reply reaches onServerConfigResult on the checker's thread
            assertFalse(keyguard.isDeviceLocked)
            assertEquals(wipes, shadowOf(dpm).wipeCalledTimes)
        } finally {
            server.stop()
        }
    }

    @Test
    fun serverLockOrWipeIsAppliedOnlyWhileTheAppIsDeviceAdmin() {
        val service = Robolectric.setupService(MyService::class.java)
        val wipes = shadowOf(dpm).wipeCalledTimes
        // Lock and wipe are both true while the app is not admin, and neither is applied.
        service.onServerConfigResult(null, null, null, true, true, null, emptyMap())
        assertFalse(keyguard.isDeviceLocked)
        assertEquals(wipes, shadowOf(dpm).wipeCalledTimes)

        shadowOf(dpm).setActiveAdmin(ComponentName(context, DeviceAdminManager::class.java))
        // A password with neither the lock flag nor the wipe flag leaves the device unlocked.
        service.onServerConfigResult(null, null, null, false, false, "1234", emptyMap())
        assertFalse(keyguard.isDeviceLocked)
        // Once the admin is active, the fourth argument triggers the lock and the fifth triggers
        // the wipe, each on its own.
        service.onServerConfigResult(null, null, null, true, false, null, emptyMap())
        assertTrue(keyguard.isDeviceLocked)
        assertEquals(wipes, shadowOf(dpm).wipeCalledTimes)
        service.onServerConfigResult(null, null, null, false, true, null, emptyMap())
        assertEquals(wipes + 1, shadowOf(dpm).wipeCalledTimes)
    }
}
