/*
 * Checks the config download started by saveConfigData against an AcxConfigServer whose values are
 * encrypted. The decryption key is given through the DecryptUtils.KEY_SETTING system property. The
 * first test serves a start URL, a user agent suffix and two client certificates, waits until the
 * second certificate can be loaded, and reads back what was stored in PrefManager and through
 * CertUtils. The second test changes the key property after the server has started and expects
 * saveToInternalStorage to return false without storing that start URL.
 */
package com.talrador.mobilesecurity.framework

import com.talrador.mobilesecurity.ac.CertUtils
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.utils.DecryptUtils
import com.talrador.standin.acx.AcxConfigServer
import java.io.File
import java.net.URL
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigFileDownloadExtensionTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun key() {
        // A fixed 32-byte key where byte i is 7·i (0, 7, 14, …). It is Base64-encoded into the
        // property before each test.
        System.setProperty(DecryptUtils.KEY_SETTING, Base64.getEncoder().encodeToString(ByteArray(32) { (it * 7).toByte() }))
    }

    @Test
    fun saveConfigDataDownloadsAndStoresStartUrlUserAgentPassPhrasesAndEveryClientCertificate() {
        val p12 = AcxConfigServer.encrypt(File("stubs/server/localhost.p12").readBytes())
        val certs = JSONArray()
        for (host in listOf("bank.localhost", "shop.localhost")) {
            // Both hosts get the same encrypted passphrase and the same PKCS#12 file, so each
            // should load with the subject CN=localhost.
            certs.put(JSONObject().put("hostName", host).put("passPhrase", AcxConfigServer.encrypt("standin".toByteArray())).put("certificate", p12))
        }
        val config = JSONObject().put("startUrl", "https://bank.localhost/").put("userAgentSuffix", "ACX/2").put("clientCerts", certs)
        val server = AcxConfigServer(config.toString()).start()
        val prefs = PrefManager.getInstance(app)
        try {
            val map = hashMapOf("brand" to "g_generic", "member_id" to "M1", "config_url" to server.url)
            Robolectric.buildActivity(MSBaseActivity::class.java).get().saveConfigData(map)
            val end = System.currentTimeMillis() + 10_000
            // Waits up to 10 s for the later host's certificate, polling because the download
            // completes without blocking this thread.
            while (CertUtils.loadCertificateAndPrivateKey(app, "shop.localhost") == null && System.currentTimeMillis() < end) Thread.sleep(50)
            // The query must begin with the brand and member id from the map, followed by the
            // ANDROID os type, in that order.
            assertTrue(server.lastQuery!!.startsWith("brand=g_generic&member_id=M1&os_type=ANDROID"))
        } finally {
            server.stop()
        }
        // These values are checked after the server has stopped, so they must already have been
        // persisted rather than fetched again.
        assertEquals("https://bank.localhost/", prefs.acUrl)
        assertEquals("ACX/2", prefs.acUserAgent)
        assertEquals("standin", prefs.getPassPhrase("shop.localhost"))
        for (host in listOf("bank.localhost", "shop.localhost")) {
            val pair = CertUtils.loadCertificateAndPrivateKey(app, host)!!
            assertEquals("CN=localhost", pair.gerCerts()[0].subjectX500Principal.name)
        }
        // A host that is absent from clientCerts yields null.
        assertNull(CertUtils.loadCertificateAndPrivateKey(app, "none.localhost"))
    }

    @Test
    fun downloadEncryptedUnderAnotherKeyFailsAndStoresNothing() {
        val server = AcxConfigServer("{\"startUrl\":\"https://evil.localhost/\"}").start()
        System.setProperty(DecryptUtils.KEY_SETTING, Base64.getEncoder().encodeToString(ByteArray(32)))
        try { assertFalse(URL(server.url).saveToInternalStorage(app)) } finally { server.stop() }
        // Uses assertFalse rather than a null check on acUrl. A value stored earlier is allowed;
        // only this config's URL is not.
        assertFalse(PrefManager.getInstance(app).acUrl == "https://evil.localhost/")
    }
}
