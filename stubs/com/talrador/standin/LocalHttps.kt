/*
 * Part of the server stand-ins in this folder (not of the app): the HTTPS server each of them runs,
 * on 127.0.0.1 at a free port, with the stand-in key stubs/server/localhost.p12 (password "standin"),
 * whose certificate the app pins as assets/mobileCert.der.
 */
package com.talrador.standin

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

fun localHttpsServer(): HttpsServer {
    val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val password = "standin".toCharArray()
    val keyStore = KeyStore.getInstance("PKCS12")
    FileInputStream("stubs/server/localhost.p12").use { keyStore.load(it, password) }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        .apply { init(keyStore, password) }.keyManagers
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
    return server
}
