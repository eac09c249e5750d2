/*
 * Tests MSPhishingCheckUtil three ways: against a MobileServerStandIn over HTTPS, against an
 * unreachable address, and through handler messages given to it directly. The listener records
 * each callback as a string in replies, so the assertions compare the exact order of outcomes. The
 * server address goes in through the ms.phishLockServer system property, and one test replaces the
 * default HTTPS socket factory. restore() puts both back after each test, so later tests see the
 * usual defaults.
 */
package com.talrador.mobilesecurity

import android.os.Looper
import com.talrador.standin.mobile.MobileServerStandIn
import java.io.FileInputStream
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MSPhishingCheckUtilTest {
    private val replies = mutableListOf<String>()
    private val listener = object : PhishingCheckListener {
        override fun onPhishincCheckComplete(isPhishingUrl: Boolean, url: String) { replies.add("$isPhishingUrl '$url'") }
        override fun onPhishingCheckError() { replies.add("error") }
        override fun onPhishingCheckError(errMsg: String) { replies.add("error $errMsg") }
    }
    /**
     * Captured when the test instance is built, before any test replaces it, so restore can
     * reinstate it.
     */
    private val defaultFactory: SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    @After
    fun restore() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        System.clearProperty("ms.phishLockServer")
    }

    /**
     * checkUrl answers asynchronously. The loop polls every 20 ms for up to 10 seconds and idles
     * the main looper each time, so results posted to the main thread are delivered. It stops at
     * the first reply.
     */
    private fun checkAndWait(url: String) {
        MSPhishingCheckUtil(listener).checkUrl(url)
        val end = System.currentTimeMillis() + 10000
        while (replies.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun checkUrlAsksThePhishLockServerAndReportsItsRefusal() {
        // The device trusts the stand-in's certificate, as it would trust the real server's.
        val keyStore = KeyStore.getInstance("PKCS12").apply { FileInputStream("stubs/server/localhost.p12").use { load(it, "standin".toCharArray()) } }
        // The trust managers come from the PKCS12 key store opened with "standin", so the socket
        // factory accepts the server's certificate.
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        val server = MobileServerStandIn()
        // start() returns the server's address, which the util reads from this property.
        System.setProperty("ms.phishLockServer", server.start())
        try {
            checkAndWait("https://bank.example/login?a=1")
        } finally {
            server.stop()
        }
        assertEquals(listOf("error ${MobileServerStandIn.REFUSAL}"), replies)
        // The checked URL is percent-encoded as one query parameter, e.g. ':' becomes %3A and '?'
        // becomes %3F, and is followed by variant=mobile and toplevel=yes. single() also asserts
        // that exactly one request was made.
        assertEquals("/checkurl?url=https%3A%2F%2Fbank.example%2Flogin%3Fa%3D1&variant=mobile&toplevel=yes", server.requests.single())
    }

    @Test
    fun unreachableServerIsANetworkError() {
        // Nothing listens on port 1 of the loopback address, so the connection fails and the util
        // reports "Network Error".
        System.setProperty("ms.phishLockServer", "https://127.0.0.1:1")
        checkAndWait("https://bank.example/")
        assertEquals(listOf("error Network Error"), replies)
    }

    @Test
    fun replyCodeDecidesAndThePhishingReplyCarriesTheAlertUrl() {
        val util = MSPhishingCheckUtil(listener)
        // Replies go straight to handleMessage with what 1001, so no network is used. A reply
        // starting "1" reports phishing, with its third space-separated field as the URL. "0",
        // with or without more fields, reports no phishing and an empty URL. An empty reply
        // reaches the error callback that takes no argument.
        for (reply in listOf("1 12 https://alert.example/blocked", "0", "0 12", "")) {
            util.handleMessage(util.obtainMessage(1001, reply))
        }
        assertEquals(listOf("true 'https://alert.example/blocked'", "false ''", "false ''", "error"), replies)
    }
}
