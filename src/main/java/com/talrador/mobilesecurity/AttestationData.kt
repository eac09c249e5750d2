/*
 * Holds the fields of a parsed attestation response, each filled by Gson from the JSON key named
 * in its @SerializedName. The two private integrity flags are read only through the failure checks
 * below, which invert them, and isDeviceRooted combines those checks.
 */
package com.talrador.mobilesecurity

import com.google.gson.annotations.SerializedName

data class AttestationData(
    @SerializedName(KEY_NONCE)
    val nonce: String,
    @SerializedName(KEY_TIME_STAMP)
    val timeStamp: Long,
    @SerializedName(KEY_APK_PACKAGE_NAME)
    val packageName: String,
    @SerializedName(KEY_APK_DIGEST_HASH)
    val apkHash: String,
    @SerializedName(KEY_APK_SIGN_CERT_HASH)
    val apkSigningCerts: ArrayList<String>,
    // ctsProfileMatch: when the value is false the device is taken as "rooted"
    @SerializedName(KEY_CTS_PROFILE_MATCH)
    private val _ctsProfileMatch: Boolean,
    // basicIntegrity:when the value is false the device is taken as "rooted"
    @SerializedName(KEY_BASIC_INTEGRITY)
    private val _basicIntegrity: Boolean,
    @SerializedName(KEY_ADVICE)
    val advice: String?,
    @SerializedName(KEY_ERROR)
    val error: String?
) {
    /**
     * These constants are the JSON key names used by the annotations above, so changing a value
     * changes which JSON field fills the matching property.
     */
    companion object {
        const val KEY_NONCE: String = "nonce"
        const val KEY_TIME_STAMP: String = "timestampMs"
        const val KEY_APK_PACKAGE_NAME: String = "apkPackageName"
        const val KEY_APK_DIGEST_HASH: String = "apkDigestSha256"
        const val KEY_APK_SIGN_CERT_HASH: String = "apkCertificateDigestSha256"
        const val KEY_CTS_PROFILE_MATCH: String = "ctsProfileMatch"
        const val KEY_BASIC_INTEGRITY: String = "basicIntegrity"
        const val KEY_ADVICE: String = "advice"
        const val KEY_ERROR: String = "error"
    }

    fun isCTSProfileMisMatch(): Boolean = !_ctsProfileMatch
    fun isBasicIntegrityFailed(): Boolean = !_basicIntegrity
    /**
     * Reports rooted when either check fails, and `or` always evaluates both sides. For example,
     * ctsProfileMatch true and basicIntegrity false give false or true, which is true.
     */
    fun isDeviceRooted(): Boolean = isCTSProfileMisMatch() or isBasicIntegrityFailed()
}
