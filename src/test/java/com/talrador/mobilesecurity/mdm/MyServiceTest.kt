package com.talrador.mobilesecurity.mdm

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    @Test
    fun serverLockOrWipeIsAppliedOnlyWhileTheAppIsDeviceAdmin() {
        val service = Robolectric.setupService(MyService::class.java)
        val wipes = shadowOf(dpm).wipeCalledTimes
        service.onServerConfigResult(null, null, null, true, true, null, emptyMap())
        assertFalse(keyguard.isDeviceLocked)
        assertEquals(wipes, shadowOf(dpm).wipeCalledTimes)

        shadowOf(dpm).setActiveAdmin(ComponentName(context, DeviceAdminManager::class.java))
        service.onServerConfigResult(null, null, null, false, false, "1234", emptyMap())
        assertFalse(keyguard.isDeviceLocked)
        service.onServerConfigResult(null, null, null, true, false, null, emptyMap())
        assertTrue(keyguard.isDeviceLocked)
        assertEquals(wipes, shadowOf(dpm).wipeCalledTimes)
        service.onServerConfigResult(null, null, null, false, true, null, emptyMap())
        assertEquals(wipes + 1, shadowOf(dpm).wipeCalledTimes)
    }
}
