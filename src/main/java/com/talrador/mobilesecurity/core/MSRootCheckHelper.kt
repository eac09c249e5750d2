package com.talrador.mobilesecurity.core

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson
import com.talrador.mobilesecurity.AttestationData
import com.talrador.mobilesecurity.MSConfig
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.util.HashMap
import java.util.Scanner

/**
 * Local root and tamper heuristics, plus an optional SafetyNet attestation when an API key is set.
 * Each check returns true on its first match.
 */
class MSRootCheckHelper {
    companion object {
        private const val TAG = "MSRootCheckHelper"

        /** Folders where su, busybox and magisk are put on rooted devices. */
        val KNOWN_SU_PATH = arrayOf(
            "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/",
            "/system/bin/", "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/",
            "/system/usr/we-need-root/", "/system/xbin/", "/cache/", "/data/", "/dev/"
        )

        /** Root management apps. */
        val KNOWN_ROOTAPPS_PACKAGES = arrayOf(
            "com.noshufou.android.su", "com.noshufou.android.su.elite", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su",
            "com.topjohnwu.magisk", "com.kingroot.kinguser", "com.kingo.root"
        )

        /** Apps that need root to patch or hide other apps. */
        val KNOWN_DANGEROUSAPPS_PACKAGES = arrayOf(
            "com.koushikdutta.rommanager", "com.koushikdutta.rommanager.license",
            "com.dimonvideo.luckypatcher", "com.chelpus.lackypatch", "com.chelpus.luckypatcher",
            "com.ramdroid.appquarantine", "com.ramdroid.appquarantinepro"
        )

        /** Apps that hide root from other apps. */
        val KNOWN_ROOTCLOAKING_PACKAGES = arrayOf(
            "com.devadvance.rootcloak", "com.devadvance.rootcloakplus",
            "de.robv.android.xposed.installer", "com.saurik.substrate",
            "com.zachspong.temprootremovejb", "com.amphoras.hidemyroot",
            "com.amphoras.hidemyrootadfree", "com.formyhm.hideroot", "com.formyhm.hiderootPremium"
        )

        @JvmStatic
        @Throws(Exception::class)
        fun checkDeviceTampered(
            activity: Activity,
            temperedListener: DeviceTamperedListener
        ) {

            // The local checks run first, and a positive result is reported at once, with no
            // attestation request.
            val isTempered = isDeviceTampered(activity)
            if (isTempered) {
                temperedListener.onDeviceTamperedDetectionComplete(true)
                return
            }

            if (MSConfig.getInstance().mApiKey.isNotEmpty()) {
                // 13000000 is the minimum Play services version code passed to the check. Older
                // installs return SERVICE_VERSION_UPDATE_REQUIRED.
                val status = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(activity, 13000000)
                // Any other status, such as Play services missing or disabled, ends in the generic
                // error branch.
                when (status) {
                    ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ->
                        temperedListener.onPlayServiceUpdateNeeded(status)
                    ConnectionResult.SUCCESS -> {
                        // The !! throws if MSConfig has no nonce. That exception leaves this
                        // method before any listener callback.
                        val nonce: ByteArray = MSConfig.getInstance().getRequestNonce()!!
                        val client = SafetyNet.getClient(activity)
                        val task = client.attest(nonce, MSConfig.getInstance().mApiKey)
                        // Listeners registered with the activity are removed when it stops, so a
                        // result arriving after that is not delivered.
                        task
                            .addOnSuccessListener(
                                activity, OnSuccessListener<SafetyNetApi.AttestationResponse> { response -> // Indicates communication with the service was successful.
                                    // Use response.getJwsResult() to get the result data.
                                    val jwsResult: String = response.jwsResult

                                    // The SafetyNet Attestation API returns a JWS (JSON Web Signature) message.
                                    // Its payload is the second, base64url-encoded part.
                                    val jwtParts: List<String> = jwsResult.split(".")
                                    // A result that does not split into exactly three
                                    // dot-separated parts is dropped, and the listener gets no
                                    // callback.
                                    if (jwtParts.size == 3) {
                                        // URL_SAFE decodes the base64url alphabet that JWS uses.
                                        // The decoded payload is JSON mapped onto AttestationData.
                                        val decodedPayload = String(Base64.decode(jwtParts[1], Base64.URL_SAFE), Charsets.UTF_8)

                                        Log.d(TAG, "Success! SafetyNet result:" +
                                                     decodedPayload)

                                        val data =
                                            Gson().fromJson(decodedPayload, AttestationData::class.java)
                                        // The listener receives only the rooted flag from the
                                        // parsed payload.
                                        temperedListener.onDeviceTamperedDetectionComplete(data.isDeviceRooted())
                                    }

                                })
                            .addOnFailureListener(
                                activity, OnFailureListener { e ->
                                    if (e is ApiException) {
                                        // An error occurred while communicating with the service.
                                        Log.d(TAG,"Error message : Status code - " + e.statusCode + " message - " + e.message + " cause - " + e.cause)

                                        temperedListener.onDeviceTamperedDetectionError(
                                            e.statusCode,
                                            "Status code - " + e.statusCode + " message - " + e.message
                                        )

                                    } else {
                                        // The !! throws if a failure that is not an ApiException
                                        // carries no message.
                                        temperedListener.onDeviceTamperedDetectionError(
                                            e.message!!)
                                    }

                                })
                    }
                    else -> {
                        temperedListener.onDeviceTamperedDetectionError("Unknown error occurred")
                    }
                }
            } else {
                temperedListener.onDeviceTamperedDetectionError("API key not set")
            }

        }

        @JvmStatic
        @Throws(IOException::class)
        fun isDeviceTampered(context: Context): Boolean {
            // The || operators stop at the first true, so the three package scans run before any
            // file or process check.
            return (hasRootManagementApps(context) || hasPottentiallyDangerousApps(context)
                    || hasRootCloakingApps(context) || isDeviceTampered())
        }

        /** The heuristics that need no Context; common.AndroidSystem.isRooted() runs them too. */
        @JvmStatic
        @Throws(IOException::class)
        fun isDeviceTampered(): Boolean {
            // This also short-circuits. canExecuteCDCmd and hasDangerousProps start processes, and
            // each runs only when every check before it found nothing.
            return (isSUBinaryExist() || canExecuteCDCmd() || isTestKeysExist()
                    || isBusyboxExist() || isMagiskExist() || hasDangerousProps())
        }

        /**
         * Checks for existence of the su binary in the known locations on the device.
         *
         * @return boolean true if SU exists in a known location on the device.
         */
        private fun isSUBinaryExist(): Boolean {
            return isBinaryExist("su")
        }

        /*
     * Checks for existence of Busybox
     */
        private fun isBusyboxExist(): Boolean {
            return isBinaryExist("busybox")
        }

        /*
     * Checks for existence of Magisk in file system
     */
        private fun isMagiskExist(): Boolean {
            return isBinaryExist("magisk")
        }

        private fun isBinaryExist(binaryName: String): Boolean {
            // Each name is tried in all 14 folders, so one call makes up to 14 exists() checks.
            for (kSuPath in KNOWN_SU_PATH) {
                // Every folder must end in "/" because the name is appended directly. For example,
                // "/sbin/" + "su" gives "/sbin/su".
                val fileName = kSuPath + binaryName
                if (File(fileName).exists()) {
                    return true
                }
            }
            return false
        }

        /*
    * Test keys denote that device is rooted
     */
        private fun isTestKeysExist(): Boolean {
            val buildTags: String = Build.TAGS
            // This is a substring match, so "test-keys" inside a longer tag also counts.
            return buildTags.contains("test-keys")
        }

        /*
     * Execute a command that changes current directory
     * - Root and non-root users: cd gets executed successfully
     * - Non-root users(even with additional RootCloaking apps) with Xposed Installed: Error
     * message
     * "No such file or directory"
     */
        private fun canExecuteCDCmd(): Boolean {
            var infected = false
            try {
                // A successful run leaves infected false. Only an IOException's stack trace is
                // inspected; other exceptions propagate.
                val process = Runtime.getRuntime().exec("cd ")
                val inputStream = process.inputStream
                // Closing the Scanner also closes the process's output stream.
                Scanner(inputStream).useDelimiter("\\A").close()
                process.destroy()
            } catch (e: IOException) {
                // An Xposed hook in the stack trace of the failure marks the device as infected.

                val errorStackTrace = StringWriter()
                e.printStackTrace(PrintWriter(errorStackTrace))
                val errorPrintout = errorStackTrace.toString()

                // An example of the output:
                // java.io.IOException: Error running exec()....
                // de.robv.android.xposed.XposedBridge.handleHookedMethod(XposedBridge.java:546)
                // de.robv.android.xposed.XC_MethodHook.handleAfterHookedMethod
                // (XC_MethodHook.java:146)
                infected = errorPrintout.contains("de.robv.android.xposed")
            }
            return infected
        }

        /**
         * Check for several packages which are typically associated with root
         * configurations or
         * situations, if the packages and / or activities exist, returns true.
         *
         * @param context main application context, from which you would like to relate
         * package name.
         * @return boolean true if any of the packages are associated with root
         * configurations on the
         * device.
         */
        private fun hasRootManagementApps(context: Context): Boolean {
            return isPackagesInstalled(context, KNOWN_ROOTAPPS_PACKAGES)
        }

        /**
         * Check for several packages which are typically associated with applications that
         * shouldn't
         * be on the device, if the packages and / or activities exist, returns true.
         *
         * @param context main application context, from which you would like to relate
         * package name.
         * @return boolean true if any of the packages are associated with the device and
         * should not be
         * present.
         */
        private fun hasPottentiallyDangerousApps(context: Context): Boolean {
            return isPackagesInstalled(context, KNOWN_DANGEROUSAPPS_PACKAGES)
        }

        /**
         * Check for several packages which are typically associated with masking root on the
         * device.
         * If the packages and / or activities exist, returns true.
         *
         * @param context main application context, from which you would like to relate
         * package name.
         * @return boolean true if any of the packages are associated with the device and
         * mask root.
         */
        private fun hasRootCloakingApps(context: Context): Boolean {
            return isPackagesInstalled(context, KNOWN_ROOTCLOAKING_PACKAGES)
        }

        /**
         * Check for several packages which are indicate that the device is probably rooted or
         * is vulnurable
         *
         * @param context main application context, from which you would like to relate
         * package name.
         * @param packages list of packages names to check if they are installed
         * @return boolean true if any of the packages are associated with the device and
         * mask root.
         */
        private fun isPackagesInstalled(context: Context, packages: Array<String>): Boolean {
            val pm: PackageManager = context.getPackageManager()
            for (packageName in packages) {
                try {
                    // getPackageInfo throws NameNotFoundException for a missing package, so the
                    // catch is the normal not-installed path. From Android 11, packages hidden by
                    // package-visibility rules also throw and count as not installed.
                    if (pm.getPackageInfo(packageName, 0) != null) {
                        return true
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    // not installed, go on with the next package
                }
            }
            return false
        }

        /*
     * Checks if the device is running with dangerous system properties
     * - Checks it through getprop command line execution
     * - Uses two values returned from getprop : ro.debuggable and ro.secure
     * :ro.secure should be 1 and ro.debuggable should be 0
     * :Otherwise it is dangerous
     */
        @Throws(IOException::class)
        private fun hasDangerousProps(): Boolean {
            val dangerousProps: MutableMap<String, String> = HashMap()
            // getprop prints lines like "[ro.debuggable]: [1]". A line matches when it contains
            // the key and the bracketed value, here "[1]".
            dangerousProps["ro.debuggable"] = "1"
            dangerousProps["ro.secure"] = "0"
            val process: Process = Runtime.getRuntime().exec("getprop")
            val inputStream = process.inputStream
            if (inputStream != null) {
                // The scanner closes the output stream, and the process is ended once it is read.
                val properties: String = try {
                    // With the \A delimiter, next() returns the whole output as one token. It
                    // throws if the output is empty, and finally still destroys the process.
                    Scanner(inputStream).useDelimiter("\\A").use { it.next() }
                } finally {
                    process.destroy()
                }
                val lines =
                    properties.split("\n")
                for (line in lines) {
                    for (key in dangerousProps.keys) {
                        if (line.contains(key) && line.contains("[" + dangerousProps[key] + "]")) {
                            return true
                        }
                    }
                }
            }
            return false
        }



    }
}
