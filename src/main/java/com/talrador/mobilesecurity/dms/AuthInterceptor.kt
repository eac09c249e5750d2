/*
 * Signs each request passing through OkHttp: the native key becomes an HMAC key, the shared map
 * gets a fresh timestamp, and its entries are signed into a JWT sent as the Authorization header.
 */
package com.talrador.mobilesecurity.dms

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val dataMap: HashMap<String, String>) : Interceptor {
    external fun getHermerJwtKey(): String

    init {
        // Loads the native library that backs getHermerJwtKey; it must load before intercept runs.
        System.loadLibrary("sentrykeys")
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val jwtToken = getHermerJwtKey()
        val secretKey = Keys.hmacShaKeyFor(jwtToken.toByteArray(Charsets.UTF_8))
        val date = Date()
        val dateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        val timeStamp = dateFormat.format(date)
        // Writes into the constructor's map itself, so the caller's map keeps the latest
        // timestamp.
        dataMap["timestamp"] = timeStamp
        val token = Jwts.builder()
            .addClaims(dataMap as Map<String, Any>)
            .signWith(secretKey)
            .compact()
        val original = chain.request()
        val requestBuilder = original.newBuilder()
        requestBuilder.addHeader("Authorization", token)
        val request = requestBuilder.build()
        return chain.proceed(request)
    }
}
