/*
 * Stand-in for the ACX config server, the host that get_config's config_url names: it serves one
 * config JSON over HTTPS on 127.0.0.1 (a free port), encrypted as DecryptUtils reads it: Base64 of
 * a 12-byte IV and AES/GCM cipher text, under the Base64 AES key that the setting
 * DecryptUtils.KEY_SETTING holds when the server is made. Its TLS key is stubs/server/localhost.p12 (the pinned mobileCert).
 */
package com.talrador.standin.acx

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.talrador.mobilesecurity.utils.DecryptUtils

import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class AcxConfigServer(configJson: String, keyStorePath: String = "stubs/server/localhost.p12") {
    private val body = encrypt(configJson.toByteArray(Charsets.UTF_8)).toByteArray(Charsets.US_ASCII)
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The last query string received (brand, member_id, os_type, ...). */
    @Volatile var lastQuery: String? = null

    val url: String get() = "https://127.0.0.1:${server.address.port}/acx_config"

    init {
        val password = "standin".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(keyStorePath).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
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
