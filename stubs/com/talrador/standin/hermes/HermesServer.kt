/*
 * Stand-in for the Hermes server (hermes.vendor.example), the DMS push-subscription server that
 * `dms/HermesRepo` calls. It serves POST /api/user/{subscribe,unsubscribe,setNotificationCount,
 * getNotificationCount} over HTTPS on 127.0.0.1 (a free port) with stubs/server/localhost.p12, whose
 * certificate the app pins as assets/mobileCert.der. Each request must carry in `Authorization` a JWT
 * signed with [jwtKey] (the key libsentrykeys hands the app) whose claims hold the body's values;
 * others get 401. Subscriptions and notification counts are kept in memory, per appId, brand,
 * memberId and hwid. Point the app at it with the system property ms.hermesServer = [url].
 */
package com.talrador.standin.hermes

import com.talrador.standin.localHttpsServer
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys

class HermesServer(private val jwtKey: String) {
    /** The FCM registration token of each subscribed device. */
    val subscriptions = HashMap<String, String>()
    private val counts = HashMap<String, Int>()
    private val bodyAdapter = Moshi.Builder().build().adapter<Map<String, String>>(
        Types.newParameterizedType(Map::class.java, String::class.java, String::class.java))
    private val server = localHttpsServer()
    val url get() = "https://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/user/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val body = bodyAdapter.fromJson(exchange.requestBody.readBytes().decodeToString()) ?: emptyMap()
        val claims = try {
            Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(jwtKey.toByteArray())).build()
                .parseClaimsJws(exchange.requestHeaders.getFirst("Authorization")).body
        } catch (e: Exception) {
            return reply(exchange, 401, "{\"error\":\"bad signature\"}")
        }
        if (body.any { (k, v) -> claims[k] != v }) return reply(exchange, 401, "{\"error\":\"body not signed\"}")
        val device = listOf("appId", "brand", "memberId", "hwid").joinToString("/") { body[it].orEmpty() }
        when (exchange.requestURI.path.removePrefix("/api/user/")) {
            "subscribe" -> subscriptions[device] = body["regToken"] ?: return reply(exchange, 400, "{\"error\":\"no regToken\"}")
            "unsubscribe" -> { subscriptions.remove(device); counts.remove(device) }
            "setNotificationCount" -> {
                if (device !in subscriptions) return reply(exchange, 404, "{\"error\":\"not subscribed\"}")
                counts[device] = body["count"]?.toIntOrNull() ?: return reply(exchange, 400, "{\"error\":\"no count\"}")
            }
            "getNotificationCount" -> {
                if (device !in subscriptions) return reply(exchange, 404, "{\"error\":\"not subscribed\"}")
                return reply(exchange, 200, "{\"count\":${counts[device] ?: 0}}")
            }
            else -> return reply(exchange, 404, "{\"error\":\"no such call\"}")
        }
        reply(exchange, 200, "{}")
    }

    private fun reply(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
