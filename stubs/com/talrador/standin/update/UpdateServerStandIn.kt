/*
 * Stand-in for the update server (update.securevendor.example) that common/UpdateChecker asks.
 * It takes the POSTed update request (<o:app appid=".." version="..">) on /update over HTTPS on
 * 127.0.0.1 (a free port) with stubs/server/localhost.p12, whose certificate the app pins as
 * assets/updateCert.der, and answers from the app's version: below minimumVersion an update is
 * "mandatory", below latestVersion "recommended", else "noupdate".
 * Point the app at it with the setting ms.updateServer (a Java system property).
 */
package com.talrador.standin.update

import com.talrador.standin.localHttpsServer

class UpdateServerStandIn(var latestVersion: String, var minimumVersion: String) {
    private val server = localHttpsServer()

    /** The base URL to give ms.updateServer, e.g. "https://127.0.0.1:41234". */
    val url: String get() = "https://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/update") { exchange ->
            val request = exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
            val app = Regex("<o:app appid=\"([^\"]*)\" version=\"([^\"]*)\"").find(request)
            val body = if (app == null) {
                "<response protocol=\"2.0\"><app status=\"error-invalidrequest\"/></response>"
            } else {
                val version = app.groupValues[2]
                val update = when {
                    compare(version, minimumVersion) < 0 -> "status=\"ok\" version=\"$latestVersion\" type=\"mandatory\""
                    compare(version, latestVersion) < 0 -> "status=\"ok\" version=\"$latestVersion\" type=\"recommended\""
                    else -> "status=\"noupdate\""
                }
                "<response protocol=\"2.0\"><app appid=\"${app.groupValues[1]}\" status=\"ok\"><updatecheck $update/></app></response>"
            }.toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    /** Starts listening and points ms.updateServer at this server; returns the base URL. */
    fun startAndPoint(): String {
        server.start()
        System.setProperty(UPDATE_SERVER_SETTING, url)
        return url
    }

    fun stop() {
        server.stop(0)
        System.clearProperty(UPDATE_SERVER_SETTING)
    }

    companion object {
        const val UPDATE_SERVER_SETTING = "ms.updateServer"

        /** Compares dotted versions part by part; a part that is not a number counts as 0. */
        fun compare(a: String, b: String): Int {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }
    }
}
