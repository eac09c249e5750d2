/*
 * Stand-in for the mobile server, the licence server (mobile.vendor.example for the Kotlin code,
 * mobile.securevendor.example for the Java code), and for get_info on the api host
 * (api.vendor.example). It serves GET register, check_license, get_config, update_hwid, set_config,
 * subscribe, unregister and check_url (all *.php) and get_info.php over HTTPS on 127.0.0.1 (a free
 * port) with stubs/server/localhost.p12, whose certificate the app pins as assets/mobileCert.der.
 * It always refuses, in the formats the app parses: every licence call gets "ERROR 20" (20 is
 * RegistrationResponse.UNAUTHORIZED_MEMBER), get_info gets "[]" (no member found). It also answers
 * the phishlock server's /checkurl with the same refusal (for tests that point ms.phishLockServer here).
 * Point the app at it with the settings ms.mobileServer and ms.apiServer (Java system properties).
 */
package com.talrador.standin.mobile

import com.talrador.standin.localHttpsServer

import java.util.Collections

class MobileServerStandIn {
    private val server = localHttpsServer()

    /** Each request received, as "path?query" (e.g. "/register.php?member_id=..."), in order. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** The base URL to give ms.mobileServer and ms.apiServer, e.g. "https://127.0.0.1:41234". */
    val url: String get() = "https://127.0.0.1:${server.address.port}"

    init {
        for (path in LICENCE_CALLS.map { "/$it.php" } + "/checkurl" + "/get_info.php") {
            server.createContext(path) { exchange ->
                requests.add("${exchange.requestURI.rawPath}?${exchange.requestURI.rawQuery ?: ""}")
                val body = (if (path == "/get_info.php") "[]" else REFUSAL).toByteArray(Charsets.UTF_8)
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
    }

    /** Starts listening; returns the base URL. */
    fun start(): String {
        server.start()
        return url
    }

    /** Starts listening and points both settings at this server; returns the base URL. */
    fun startAndPoint(): String {
        start()
        System.setProperty(MOBILE_SERVER_SETTING, url)
        System.setProperty(API_SERVER_SETTING, url)
        return url
    }

    /** Stops listening and clears the two settings. */
    fun stop() {
        server.stop(0)
        System.clearProperty(MOBILE_SERVER_SETTING)
        System.clearProperty(API_SERVER_SETTING)
    }

    companion object {
        const val MOBILE_SERVER_SETTING = "ms.mobileServer"
        const val API_SERVER_SETTING = "ms.apiServer"
        const val REFUSAL = "ERROR 20"
        private val LICENCE_CALLS = listOf(
            "register", "check_license", "get_config", "update_hwid", "set_config",
            "subscribe", "unregister", "check_url"
        )
    }
}
