/*
 * Keeps one shared configuration holding the API key and builds request nonces from random bytes
 * followed by a timestamped text.
 */
package com.talrador.mobilesecurity

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.SecureRandom

class MSConfig private constructor() {
    internal var mApiKey:String = ""
    val mSecureRandom = SecureRandom()

    fun setAPIKey( key: String)
    {
        mApiKey = key
    }

    /**
     * Returns the 24 random bytes, then the UTF-8 bytes of the prefix plus the current
     * milliseconds, or null only if a write throws IOException.
     */
    internal fun getRequestNonce(): ByteArray? {
        val nonceData =
            "com.talrador.mobilesecurity: " + System.currentTimeMillis()
        val byteStream = ByteArrayOutputStream()
        val bytes = ByteArray(24)
        mSecureRandom.nextBytes(bytes)
        try {
            byteStream.write(bytes)
            byteStream.write(nonceData.toByteArray(Charsets.UTF_8))
        } catch (e: IOException) {
            return null
        }
        return byteStream.toByteArray()
    }

    companion object {
        /**
         * Created once and eagerly; the private constructor keeps this the only instance, so every
         * caller shares mApiKey.
         */
        private val mInstance = MSConfig()

        @JvmStatic
        fun getInstance(): MSConfig = mInstance
    }
}
