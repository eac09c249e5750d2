/*
 * Tests root and tampering detection through AndroidSystem.isRooted,
 * MSRootCheckHelper.isDeviceTampered and AttestationData. Each test changes one signal, such as a
 * file in a known folder, the build tags, an installed package or the attestation verdict, and
 * checks which detector reports it. The file test edits the shared KNOWN_SU_PATH array and
 * restores it in finally, so other tests see the original paths.
 */
package com.talrador.mobilesecurity.core

import android.content.pm.PackageInfo
import com.TalraDor.common.AndroidSystem
import com.google.gson.Gson
import com.talrador.mobilesecurity.AttestationData
import com.talrador.secureinput.ime.IMEMobileAppConfig
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MSRootCheckHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun cleanDeviceIsNotRootedForTheApplicationsRootHandler() {
        assertFalse(AndroidSystem.isRooted())
        // The keyboard's root handler from IMEMobileAppConfig gives the same clean verdict.
        assertFalse(IMEMobileAppConfig.getInstance().deviceRootDetectionHandler!!.isDeviceRooted())
    }

    @Test
    fun suBusyboxOrMagiskInAKnownFolderMeansRooted() {
        // One known folder is pointed at a temporary folder: the device's file system as the check sees it.
        val saved = MSRootCheckHelper.KNOWN_SU_PATH[0]
        // The trailing slash is needed because the entry is used as a folder prefix for the binary
        // names.
        MSRootCheckHelper.KNOWN_SU_PATH[0] = folder.root.path + "/"
        try {
            // Each binary is created alone and deleted before the next, so each assertion names
            // the one file that triggered it.
            for (binary in listOf("su", "busybox", "magisk")) {
                val file = File(folder.root, binary)
                file.createNewFile()
                assertTrue(binary, AndroidSystem.isRooted())
                file.delete()
            }
            // A name outside the list, such as sudo, does not count.
            File(folder.root, "sudo").createNewFile()
            assertFalse(AndroidSystem.isRooted())
        } finally {
            MSRootCheckHelper.KNOWN_SU_PATH[0] = saved
        }
    }

    @Test
    fun testKeysBuildMeansRooted() {
        ShadowBuild.setTags("test-keys")
        assertTrue(AndroidSystem.isRooted())
    }

    @Test
    fun rootDangerousOrCloakingAppMeansTamperedButOnlyWithAContext() {
        val pm = shadowOf(app.packageManager)
        for (list in listOf(MSRootCheckHelper.KNOWN_ROOTAPPS_PACKAGES, MSRootCheckHelper.KNOWN_DANGEROUSAPPS_PACKAGES,
                MSRootCheckHelper.KNOWN_ROOTCLOAKING_PACKAGES)) {
            // The last package of each list is installed. isDeviceTampered reads it through the
            // given context's package manager, while isRooted, which takes no context, stays
            // false.
            pm.installPackage(PackageInfo().apply { packageName = list.last() })
            assertTrue(list.last(), MSRootCheckHelper.isDeviceTampered(app))
            assertFalse(AndroidSystem.isRooted())
            pm.deletePackage(list.last())
        }
    }

    @Test
    fun attestationVerdictIsRootedUnlessBothCtsProfileAndBasicIntegrityPass() {
        // Only ctsProfileMatch and basicIntegrity vary; the other fields are fixed sample values.
        fun rooted(cts: Boolean, basic: Boolean) = Gson().fromJson(
            """{"nonce":"bm9uY2U=","timestampMs":1700000000000,"apkPackageName":"com.generaliglobalassistance.mobileprotection",
               "apkDigestSha256":"ZGlnZXN0","apkCertificateDigestSha256":["Y2VydA=="],"ctsProfileMatch":$cts,"basicIntegrity":$basic}""",
            AttestationData::class.java).isDeviceRooted()
        // Not rooted only when both are true; either one false means rooted.
        assertFalse(rooted(cts = true, basic = true))
        assertTrue(rooted(cts = false, basic = true))
        assertTrue(rooted(cts = true, basic = false))
    }
}
