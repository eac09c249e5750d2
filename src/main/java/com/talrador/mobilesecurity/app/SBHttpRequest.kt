/*
 * Opens the connection on a new thread and reads the whole body as text for a 2xx status. It posts
 * exactly one callback to the main looper: onResponse with the body, onError with the status and
 * message, or onError with status 0 and the exception text when no reply came.
 */
package com.talrador.mobilesecurity.app

import android.os.Handler
import android.os.Looper

import java.net.HttpURLConnection
import java.net.URL

/**
 * A GET of url?params on a worker thread; the reply body or the error is handed back on the main thread.
 */
object SBHttpRequest {
    @JvmStatic
    fun run(url: String, params: String, onResponse: (String) -> Unit, onError: (SBHttpError) -> Unit) {
        val mainThread = Handler(Looper.getMainLooper())
        Thread {
            var connection: HttpURLConnection? = null
            try {
                connection = URL("$url?$params").openConnection() as HttpURLConnection
                val status = connection.responseCode
                // For example, 204 goes to onResponse. 404 goes to onError with 404 and the
                // server's reason phrase, or "" if there is none.
                if (status in 200..299) {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    mainThread.post { onResponse(body) }
                } else {
                    val error = SBHttpError(status, connection.responseMessage ?: "")
                    mainThread.post { onError(error) }
                }
            } catch (e: Exception) {
                mainThread.post { onError(SBHttpError(0, e.toString())) }
            } finally {
                connection?.disconnect()
            }
        }.start()
    }
}
