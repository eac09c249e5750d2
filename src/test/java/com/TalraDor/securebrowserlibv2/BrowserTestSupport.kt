package com.TalraDor.securebrowserlibv2

import android.app.AlertDialog
import android.os.Looper
import com.talrador.standin.localHttpsServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Collections

/** Idles the main looper until cond holds: the checkers answer from their own threads. */
fun waitFor(cond: () -> Boolean) {
    // Fails after 10 seconds with "timed out" rather than hanging the test run.
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep gives the checker threads time to answer.
        Thread.sleep(10)
        // Idling runs the callbacks those threads posted to the main looper, which is what can
        // make cond true.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun alertText(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

fun clickAlert(which: Int = AlertDialog.BUTTON_POSITIVE) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The tests' own HTTPS server (stand-in certificate, 127.0.0.1), set as ms.mobileServer, for the
 * replies the always-refusing licence-server stand-in never gives (phishing verdicts, device lists).
 */
class ReplyServer(reply: (String) -> String) {
    /**
     * Synchronized because the handler adds from the server's thread while the test reads.
     */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = localHttpsServer()

    init {
        server.createContext("/") { exchange ->
            val request = "${exchange.requestURI.rawPath}?${exchange.requestURI.rawQuery}"
            requests.add(request)
            val body = reply(request).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Points the code under test at this server's own port.
        System.setProperty("ms.mobileServer", "https://127.0.0.1:${server.address.port}")
    }

    fun stop() {
        server.stop(0)
        // Clearing the property keeps later tests from reaching a stopped server.
        System.clearProperty("ms.mobileServer")
    }
}
