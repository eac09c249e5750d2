package com.talrador.mobilesecurity.utils

import android.util.Base64

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts what the config server sends (the ACX config, pass phrases, client certificates): Base64
 * text of a 12-byte IV followed by AES/GCM cipher text (with its tag). The AES key is shared with
 * that server; none is built in: it is the setting [KEY_SETTING] (a system property holding the
 * Base64 key).
 */
object DecryptUtils {
    const val KEY_SETTING = "ms.acxConfigKey"
    private const val IV_LENGTH = 12

    @JvmStatic
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * The input is Base64 text, so ASCII bytes suffice; the plain text is read as UTF-8.
     */
    fun decryptedString(encrypted: String): String =
        String(decryptedByteArray(encrypted.toByteArray(Charsets.US_ASCII)), Charsets.UTF_8)

    @JvmStatic
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decryptedByteArray(encrypted: ByteArray): ByteArray {
        // A missing key setting throws before the input is even decoded.
        val key = System.getProperty(KEY_SETTING)
            ?: throw InvalidKeyException("No decryption key: set $KEY_SETTING")
        val data = try {
            Base64.decode(encrypted, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            throw IllegalBlockSizeException("Not Base64")
        }
        // At least one byte must follow the 12-byte IV. For example, 40 decoded bytes are 12 bytes
        // of IV and 28 bytes of cipher text, which hold 12 bytes of plain text and the 16-byte
        // tag.
        if (data.size <= IV_LENGTH) throw IllegalBlockSizeException("Too short")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the tag length in bits, and the IV is the first IV_LENGTH bytes of data.
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"),
            GCMParameterSpec(128, data, 0, IV_LENGTH)
        )
        // doFinal checks the tag and throws AEADBadTagException, a BadPaddingException, when the
        // key is wrong or the data was altered.
        return cipher.doFinal(data, IV_LENGTH, data.size - IV_LENGTH)
    }
}
