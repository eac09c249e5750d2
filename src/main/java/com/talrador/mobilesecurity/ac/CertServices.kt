/*
 * Finds a host's client certificate file in the app's private files directory, falling back to
 * default.pfx, and returns its bytes decrypted by DecryptUtils as an in-memory stream.
 * getCertInputStream drives the lookup and decryption, while getFileContent does the read and
 * turns read failures into null.
 */
package com.talrador.mobilesecurity.ac

import android.content.Context
import android.content.ContextWrapper
import android.util.Log

import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.utils.DebugTracing
import com.talrador.mobilesecurity.utils.DecryptUtils

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object CertServices {
    @Suppress("unused")
    private val TAG = CertServices::class.java.simpleName
    var debugTracing: DebugTracing = DebugTracing.getInstance()
    var appConfig: AppConfig = AppConfig.getInstance()

    fun getCertificate(hostName: String) {
    }

    fun getCertificatePassphrase(hostName: String) {
    }

    // Reads the host's encrypted .pfx file (or default.pfx) and returns its decrypted content
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Example: hostName "h" looks for files/h.pfx, then files/default.pfx. If neither exists,
     * getFileContent hits FileNotFoundException and returns null, so this returns null. Decryption
     * exceptions are not caught and reach the caller.
     */
    fun getCertInputStream(context: Context, hostName: String): InputStream? {
        val certName = "$hostName.pfx"
        val cw = ContextWrapper(context)
        var file = File(cw.filesDir, certName)
        if (!file.exists()) {
            Log.d(TAG, "$hostName.pfx is not available picking the default.pfx")
            file = File(cw.filesDir, "default.pfx")
        }
        val rawBytes = getFileContent(file)

        return if (rawBytes != null) {
            val decryptedBytes = DecryptUtils.decryptedByteArray(rawBytes)
            ByteArrayInputStream(decryptedBytes)
        } else {
            null
        }
    }

    private fun getFileContent(file: File): ByteArray? {
        Log.d(TAG, "Reading ${file.name}")
        // Sized from file.length(), which is 0 for a missing file; opening the file below then
        // fails and null is returned.
        val rawBytes = ByteArray(file.length().toInt())
        try {
            val fileInputStream = FileInputStream(file)
            // A single read() may fill less than the whole array; use closes the stream. Any
            // unread tail stays zero.
            fileInputStream.use { it.read(rawBytes) }
            return rawBytes
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }
}
