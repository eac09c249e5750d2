/*
 * Tests DevicePolicyCheck's report of simulated policy flags. The flags are read from a content
 * provider registered under PrefUtils.PROVIDER_AUTHORITY; with no provider, each line says NO.
 * FlagsProvider answers every query with one row whose value column holds the flag named by the
 * URI's last path segment, or 0 when flags has no such key.
 */
package com.talrador.mobilesecurity.ac

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DevicePolicyCheckTest {
    /** The armoured-client utility app's provider, as these tests need it: one row per flag. */
    class FlagsProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * E.g. a URI ending in device_passcode_off_simulated gives 1. The user-account flag is not
         * in flags, so it gives 0 and "User account disabled" stays NO.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf("value")).apply { addRow(arrayOf(flags[uri.lastPathSegment] ?: 0)) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    companion object {
        /**
         * Kept in the companion object because Robolectric, not the test, constructs the provider.
         */
        val flags = mapOf("device_passcode_off_simulated" to 1, "custom_keyboard_not_used_simulated" to 1, "device_root_simulated" to 1)
    }

    @Test
    fun reportsEachSimulatedPolicyFromTheProviderAndNoWithoutIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals("Passcode disabled: NO\nUser account disabled: NO\nCustom keyboard in use: NO",
            DevicePolicyCheck.newInstance(activity).verifyDevice())
        // Registered after the first check, so the second newInstance reads the flags the provider
        // now serves.
        Robolectric.buildContentProvider(FlagsProvider::class.java)
            .create(ProviderInfo().apply { authority = PrefUtils.PROVIDER_AUTHORITY })
        assertEquals("Passcode disabled: YES\nUser account disabled: NO\nCustom keyboard in use: YES",
            DevicePolicyCheck.newInstance(activity).verifyDevice())
        // device_root_simulated is 1, so PrefUtils reports a simulated root.
        assertEquals(true, PrefUtils.newInstance(activity).isDeviceRootSimulated())
    }
}
