/*
 * Tests the WebView screen of ArmoredClientAC: the start URL and user agent from PrefManager,
 * typed addresses, the load-timeout dialog, server and client certificate handling, and camera and
 * microphone requests. start() sets a DecryptUtils key property, stores acUrl and acUserAgent, and
 * then builds the activity, so each test begins with the start page already requested. The tests
 * call the WebViewClient and WebChromeClient callbacks directly with hand-made handler and request
 * objects whose answers land in local variables. The main looper is advanced with idleFor to reach
 * timed work.
 */
package com.talrador.mobilesecurity.ac

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.webkit.*
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.framework.saveEncryptedCert
import com.talrador.mobilesecurity.utils.DecryptUtils
import com.talrador.standin.acx.AcxConfigServer
import java.io.File
import java.security.*
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ArmoredClientACTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var ac: ArmoredClientAC
    /**
     * Looked up from the current activity on every access.
     */
    private val web: WebView get() = ac.findViewById(R.id.webView)

    @Before
    fun start() {
        // Set before the activity is built. The value is Base64 of 32 bytes counting up from 0 to
        // 31.
        System.setProperty(DecryptUtils.KEY_SETTING, Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() }))
        PrefManager.getInstance(app).acUrl = "https://localhost/start"
        PrefManager.getInstance(app).acUserAgent = "ACX/1"
        ac = Robolectric.buildActivity(ArmoredClientAC::class.java).setup().get()
    }

    @Test
    fun opensTheStoredUrlWithItsUserAgentAndTypedAddressesOverHttps() {
        assertEquals("https://localhost/start", shadowOf(web).lastLoadedUrl)
        // The leading space shows the stored agent is appended after WebView's own user-agent
        // string.
        assertTrue(web.settings.userAgentString.endsWith(" ACX/1"))
        val edit = ac.findViewById<EditText>(R.id.urlEditText)
        for ((typed, loaded) in listOf("http://localhost/a" to "https://localhost/a", "localhost/b" to "https://localhost/b")) {
            edit.setText(typed)
            edit.onEditorAction(EditorInfo.IME_ACTION_GO)
            assertEquals(loaded, shadowOf(web).lastLoadedUrl)
        }
    }

    @Test
    fun timeoutDialogTryAgainReloadsAndWaitsUntilAPageStarts() {
        val looper = shadowOf(Looper.getMainLooper())
        // After 15 seconds with no page started, the timeout dialog is shown.
        looper.idleFor(15, TimeUnit.SECONDS)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Loading about:blank first changes lastLoadedUrl, so the next check shows the start URL
        // was loaded again by the Try again button.
        web.loadUrl("about:blank")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idleFor(1, TimeUnit.SECONDS)
        assertEquals("https://localhost/start", shadowOf(web).lastLoadedUrl)
        // Still one dialog a second after the reload, so the retry has not raised another.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // Reporting a page start stops the waiting: another 15 seconds passes with no second
        // dialog.
        shadowOf(web).webViewClient.onPageStarted(web, "https://localhost/start", null)
        looper.idleFor(15, TimeUnit.SECONDS)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun serverCertificateErrorProceedsOnlyForTheBundledCertificate() {
        val bundled = CertificateFactory.getInstance("X.509").generateCertificate(ac.assets.open("mobileCert.der")) as X509Certificate
        @Suppress("DEPRECATION")
        val other = SslCertificate("CN=localhost", "CN=Other CA", "", "")
        @Suppress("DEPRECATION")
        val sameNames = SslCertificate(bundled.subjectDN.name, bundled.issuerDN.name, bundled.notBefore, bundled.notAfter)
        for ((cert, expected) in listOf(SslCertificate(bundled) to true, other to false, sameNames to false)) {
            // Stays null if neither proceed nor cancel is called, which fails the comparison with
            // true or false.
            var proceeded: Boolean? = null
            val handler = object : SslErrorHandler() {
                override fun proceed() { proceeded = true }
                override fun cancel() { proceeded = false }
            }
            shadowOf(web).webViewClient.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, cert, "https://localhost/"))
            assertEquals(expected, proceeded)
        }
    }

    @Test
    fun clientCertificateRequestGetsTheHostsCertificateOrIsCancelled() {
        // The PKCS12 and its passphrase are stored encrypted under the host "localhost".
        saveEncryptedCert(app, "localhost", AcxConfigServer.encrypt(File("stubs/server/localhost.p12").readBytes()))
        PrefManager.getInstance(app).savePassPhrase("localhost", AcxConfigServer.encrypt("standin".toByteArray()))
        // A host with no stored certificate gets cancel, not ignore.
        for ((host, expected) in listOf("localhost" to "CN=localhost", "other.localhost" to "cancelled")) {
            var answer = ""
            val request = object : ClientCertRequest() {
                override fun getKeyTypes() = arrayOf("RSA")
                override fun getPrincipals() = null
                override fun getHost() = host
                override fun getPort() = 443
                override fun proceed(key: PrivateKey?, chain: Array<out X509Certificate>?) {
                    // The subject of the first chain element, "CN=localhost" for the stored
                    // certificate.
                    answer = chain!![0].subjectX500Principal.name
                }
                override fun ignore() { answer = "ignored" }
                override fun cancel() { answer = "cancelled" }
            }
            shadowOf(web).webViewClient.onReceivedClientCertRequest(web, request)
            assertEquals(expected, answer)
        }
    }

    @Test
    fun cameraAndMicrophoneRequestsFollowTheRuntimePermissions() {
        val answers = mutableListOf<String>()
        fun request(resource: String) = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://localhost/")
            override fun getResources() = arrayOf(resource)
            override fun grant(resources: Array<out String>?) { answers += "grant " + resources!!.joinToString() }
            override fun deny() { answers += "deny" }
        }
        // CAMERA is not held, so the request triggers a runtime permission prompt and gets no
        // answer yet. Denying the prompt answers it with deny.
        web.webChromeClient!!.onPermissionRequest(request(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(ac).lastRequestedPermission.requestedPermissions)
        ac.onRequestPermissionsResult(shadowOf(ac).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        // With RECORD_AUDIO already granted, the audio request is granted at once, with no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        web.webChromeClient!!.onPermissionRequest(request(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        assertEquals(listOf("deny", "grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE), answers)
    }

    @Test
    fun oneRequestForMicrophoneAndCameraIsAnsweredOnceWithTheHeldOnes() {
        val answers = mutableListOf<String>()
        val request = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://localhost/")
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>?) { answers += "grant " + resources!!.joinToString() }
            override fun deny() { answers += "deny" }
        }
        // Only RECORD_AUDIO is held, so the combined request waits for the CAMERA prompt. After
        // the denial, it is granted once with audio alone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        web.webChromeClient!!.onPermissionRequest(request)
        assertEquals(emptyList<String>(), answers)
        ac.onRequestPermissionsResult(shadowOf(ac).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE), answers)
        // With both permissions held, the same request is granted immediately with both resources,
        // adding exactly one answer.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        web.webChromeClient!!.onPermissionRequest(request)
        assertEquals(2, answers.size)
        assertEquals("grant " + request.resources.joinToString(), answers.last())
    }
}
