package com.talrador.mobilesecurity.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object DigestUtils {
    /**
     * SHA-256 of the UTF-8 text as lower-case hex, or null when the digest is not available.
     */
    @JvmStatic
    fun sha256(text: String): String? {
        return try {
            // "%02x" keeps leading zeros and turns a negative byte such as -1 into "ff", so the
            // result is always 64 characters long.
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        } catch (e: NoSuchAlgorithmException) {
            null
        }
    }
}
