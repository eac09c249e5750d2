/*
 * Stand-in for the ACX config server, the host that get_config's config_url names: it serves one
 * config JSON over HTTPS on 127.0.0.1 (a free port), encrypted as DecryptUtils reads it: Base64 of
 * a 12-byte IV and AES/GCM cipher text, under the Base64 AES key that the setting
 * DecryptUtils.KEY_SETTING holds when the server is made. Its TLS key is stubs/server/localhost.p12 (the pinned mobileCert).
 */
package com.talrador.standin.acx

import com.talrador.standin.localHttpsServer
import com.talrador.mobilesecurity.utils.DecryptUtils

import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class AcxConfigServer(configJson: String) {
    private val body = encrypt(configJson.toByteArray(Charsets.UTF_8)).toByteArray(Charsets.US_ASCII)
    private val server = localHttpsServer()

    /** The last query string received (brand, member_id, os_type, ...). */
    @Volatile var lastQuery: String? = null

    val url: String get() = "https://127.0.0.1:${server.address.port}/acx_config"

    init {
        server.createContext("/acx_config") { exchange ->
            lastQuery = exchange.requestURI.rawQuery
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun start(): AcxConfigServer = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        /** Encrypts as the config server does for its config, pass phrases and certificates. */
        @JvmStatic
        fun encrypt(plain: ByteArray): String {
            val key = Base64.getDecoder().decode(System.getProperty(DecryptUtils.KEY_SETTING))
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plain))
        }
    }
}
