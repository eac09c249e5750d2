/*
 * Hosts a WebView that opens the URL stored in PrefManager's acUrl, checks server certificates
 * against two bundled DER files, answers client-certificate requests through CertUtils, and links
 * page requests for the microphone and camera to Android runtime permissions. onCreate calls
 * performTask, which loads the page, installs the WebViewClient and WebChromeClient, and starts a
 * 15-second timer. When the timer's run fires, it posts a message, and the handler shows a retry
 * dialog if pageNoteLoaded is still true. A page media request that needs new permissions is kept
 * in myRequest until onRequestPermissionsResult answers it. The URL field, when the layout has
 * one, shows each finished page's URL and loads what the user types on Go.
 */
package com.talrador.mobilesecurity.ac

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.ClientCertRequest
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager.Companion.getInstance
import com.talrador.mobilesecurity.core.MSAppCompatActivity

import java.io.BufferedInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

@Suppress("LocalVariableName")
class ArmoredClientAC : MSAppCompatActivity(), Runnable, TextView.OnEditorActionListener {
    private var dialog: Dialog? = null
    /**
     * Holds the page's media request while Android's permission dialog is open. It is assigned
     * only in onPermissionRequest, just before requestPermissions, so reading it earlier (in
     * askForPermission's else branch or on a result for code 1001 or 1002) throws
     * UninitializedPropertyAccessException, since it is lateinit.
     */
    private lateinit var myRequest: PermissionRequest
    /**
     * Null when the layout has no view named urlEditText; every use goes through ?.
     */
    private var urlEditor: EditText? = null

    /**
     * Starts true; onPageStarted and onDestroy set it false, and the timeout handler shows its
     * dialog only while it is still true.
     */
    var pageNoteLoaded = true
    /**
     * Request codes that tell onRequestPermissionsResult which prompt came back. 1001 is used
     * whenever RECORD_AUDIO is among the permissions asked for, 1002 otherwise.
     */
    private val PERMISSIONS_REQUEST_RECORD_AUDIO = 1001
    private val PERMISSIONS_REQUEST_RECORD_VIDEO = 1002

    // Shows a timeout dialog if the page has not started loading when the delayed message arrives
    private val handler: Handler =
        object : Handler(Looper.getMainLooper()) {
            // Runs on the main looper, so the dialog is built and shown on the UI thread. The
            // message's what value is ignored; only the flag decides.
            override fun handleMessage(inputMessage: Message) {
                if (pageNoteLoaded) {
                    Log.d("ACDemo", "Page time out")
                    val builder = AlertDialog.Builder(this@ArmoredClientAC)
                    builder.setMessage(
                        "Time out happened while loading the page, please check your internet connection and try again",
                    )
                        .setTitle("Error")
                        .setPositiveButton(
                            "Try Again",
                            DialogInterface.OnClickListener { dialog, which ->
                                val url =
                                    getInstance(this@ArmoredClientAC).acUrl
                                // Reloading reads acUrl again, so a preference changed meanwhile
                                // takes effect. A null URL skips the load but still re-arms the
                                // timer.
                                if (url != null) findViewById<WebView>(
                                    R.id.webView,
                                ).loadUrl(url)
                                // Re-checks the flag once the reloaded page has had the same time to start.
                                postDelayed(this@ArmoredClientAC, 15000)
                            },
                        )
                        .setNegativeButton(
                            "Exit",
                            DialogInterface.OnClickListener { dialog, which ->
                                finish()
                            },
                        )

                    val dialog = builder.create()
                    // Not cancelable, so back or an outside tap cannot dismiss it; the user must
                    // choose Try Again or Exit.
                    dialog.setCancelable(false)
                    dialog.show()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_armored_ac)

        // performTask needs the layout set by the line above, since it finds the WebView and the
        // progress bar by id.
        performTask()
        // Looks the id up by name at run time. getIdentifier returns 0 when no such id exists,
        // which leaves urlEditor null.
        val resId = resources.getIdentifier("urlEditText", "id", packageName)

        if (resId != 0) {
            urlEditor = findViewById<EditText>(resId)
        }

        urlEditor?.setOnEditorActionListener(this)
    }

    override fun isScreenCaptureEnabled(): Boolean {
        Log.d(
            "SCREEN_PROTECTION",
            "Screen protection is turned " + (if (getInstance(this).screenShotProtectionEnabled) "on" else "off"),
        )
        // Returns the inverse of the stored screenshot protection flag: with protection on,
        // capture is reported as disabled.
        return !getInstance(this).screenShotProtectionEnabled
    }

    /**
     * Both branches answer the single stored myRequest once, granting only its camera and
     * microphone resources whose runtime permission the app now holds, or denying it if none is.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO) {
            // The answer follows the permissions held now, so an interrupted dialog (empty
            // grantResults) grants nothing new.
            val held = heldResources(myRequest)
            // Example: the page asked for audio and video, the camera was already held, and the
            // user now allows the microphone, so both resources are granted. If the user refuses
            // the microphone, only video is granted.
            if (held.isNotEmpty()) {
                myRequest.grant(held)
            } else {
                myRequest.deny()
            }
        } else if (requestCode == PERMISSIONS_REQUEST_RECORD_VIDEO) {
            val held = heldResources(myRequest)
            if (held.isNotEmpty()) {
                myRequest.grant(held)
            } else {
                myRequest.deny()
            }
        }
    }

    private fun performTask() {
        // A null acUrl leaves the WebView blank, but the settings, clients and timer below are
        // still installed.
        val url = getInstance(this).acUrl

        if (url != null) {
            findViewById<WebView>(R.id.webView).loadUrl(url)
        }
        // JavaScript, file and content URL access, and DOM storage apply to every page this
        // WebView shows, including ones typed into the URL field.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webView).settings.allowContentAccess = true
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webView).webViewClient =
            object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // Clearing the flag here is what stops the pending timeout from showing its
                    // dialog.
                    pageNoteLoaded = false
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Log.d("ACDemo", "Loading the url: {$url}")
                    // Mirrors the URL of each finished page into the URL field, if the layout has
                    // one.
                    urlEditor?.setText(url)
                }

                // Proceeds only when the server certificate matches one of the bundled certificates
                override fun onReceivedSslError(view: WebView?, sslHandler: SslErrorHandler?, error: SslError?) {
                    // error may be null; then sslCertificate and serverBytes are null and the
                    // handler cancels.
                    val sslCertificate = error?.certificate
                    var isSafe = false
                    // Any failure in this block, such as a missing asset or a file that does not
                    // parse as X.509, is swallowed and leaves isSafe false, which cancels the
                    // load.
                    try {
                        val certificateFactory = CertificateFactory
                            .getInstance("X.509")
                        val inputStream = BufferedInputStream(
                            assets.open("mobileCert.der"),
                        )
                        val certChain =
                            certificateFactory
                                .generateCertificate(inputStream) as X509Certificate
                        inputStream.close()
                        val inputStreamNew = BufferedInputStream(
                            assets.open("mobileCertNew.der"),
                        )
                        val certChainNew =
                            certificateFactory
                                .generateCertificate(inputStreamNew) as X509Certificate
                        inputStreamNew.close()
                        // Matches by comparing the certificates' DER bytes. Before API 29 the server
                        // certificate's bytes are reachable only through its saved state.
                        val serverBytes =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                sslCertificate?.x509Certificate?.encoded
                            } else {
                                sslCertificate?.let { SslCertificate.saveState(it).getByteArray("x509-certificate") }
                            }
                        // Example: a server certificate with the same DER bytes as
                        // mobileCertNew.der or mobileCert.der makes isSafe true; any other
                        // certificate, even one for the same host, makes it false.
                        isSafe =
                            serverBytes != null && (
                                serverBytes.contentEquals(certChainNew.encoded) ||
                                    serverBytes.contentEquals(certChain.encoded)
                            )
                    } catch (ignored: Exception) {
                    }

                    if (isSafe) {
                        sslHandler?.proceed()
                    } else {
                        sslHandler?.cancel()
                    }
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    // getErrorCode exists only from API 23, so older devices log nothing. The
                    // error is only logged and is not shown to the user.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Log.d("ACDemo", "Received error {${error?.errorCode}}")
                    }
                }

                override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
                    Log.d("ACDemo", "Received certificate error 123")
                    // CertUtils picks the certificate and key by the requesting host. A null pair
                    // cancels the request, and a null request leads to no call in either branch.
                    val keyCertPair =
                        CertUtils.loadCertificateAndPrivateKey(
                            view?.context,
                            request?.host,
                        )
                    if (keyCertPair != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) if (request != null) {
                            request.proceed(
                                keyCertPair.privateKey,
                                keyCertPair.gerCerts(),
                            )
                        }
                    } else {
                        request?.cancel()
                    }
                }

                // Returning false lets the WebView load every link itself instead of handing it to
                // another app.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    return false
                }
            }

        findViewById<WebView>(R.id.webView).webChromeClient =
            object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest?) {
                    // Values can be one of the below
                    //	PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    //	PermissionRequest.RESOURCE_VIDEO_CAPTURE
                    //	PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID
                    //	PermissionRequest.RESOURCE_MIDI_SYSEX

                    // The permissions still missing are asked for together after the loop, so the
                    // request is answered once, here or in onRequestPermissionsResult.
                    val permissionsList: MutableList<String> = ArrayList()
                    // The loop only builds the list of missing Android permissions; resource types
                    // other than audio and video capture add nothing.
                    for (r in request!!.resources) {
                        Log.d("WEBVIEW_PERMISSION", "onPermissionRequest() called")
                        when (r) {
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                                if (ContextCompat.checkSelfPermission(
                                        applicationContext,
                                        Manifest.permission.RECORD_AUDIO,
                                    ) !==
                                    PackageManager.PERMISSION_GRANTED
                                ) {
                                    permissionsList.add( Manifest.permission.RECORD_AUDIO)
                                }
                            }

                            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                                if (ContextCompat.checkSelfPermission(
                                        applicationContext,
                                        Manifest.permission.CAMERA,
                                    ) !==
                                    PackageManager.PERMISSION_GRANTED
                                ) {
                                    permissionsList.add( Manifest.permission.CAMERA)
                                }
                            }
                        }
                    }
                    // Example: a request for audio and video with only CAMERA held yields
                    // [RECORD_AUDIO] and code 1001. With both missing, both are asked in one
                    // prompt under code 1001. With only CAMERA missing, the code is 1002.
                    if (permissionsList.isNotEmpty()) {
                        // Stored before the prompt so onRequestPermissionsResult can answer this
                        // request; a second page request arriving before the answer replaces it.
                        myRequest = request
                        ActivityCompat
                            .requestPermissions(
                                this@ArmoredClientAC,
                                permissionsList.toTypedArray(),
                                if (Manifest.permission.RECORD_AUDIO in permissionsList) PERMISSIONS_REQUEST_RECORD_AUDIO else PERMISSIONS_REQUEST_RECORD_VIDEO,
                            )
                    } else {
                        // Every needed permission is already held, so the request's audio and
                        // video resources are granted at once.
                        val held = heldResources(request)
                        if (held.isNotEmpty()) request.grant(held)
                    }
                }

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    findViewById<ProgressBar>(R.id.acWebViewProgressbar).progress = newProgress
                    // Hides the bar at 100 and shows it for any other value, so a new navigation
                    // brings it back.
                    if (newProgress == 100) {
                        findViewById<ProgressBar>(R.id.acWebViewProgressbar).visibility =
                            View.GONE
                    } else {
                        findViewById<ProgressBar>(R.id.acWebViewProgressbar).visibility =
                            View.VISIBLE
                    }
                }
            }

        val acUserAgent = getInstance(this).acUserAgent
        // Example: with acUserAgent "X", the WebView's default agent string gets " X" appended;
        // null or empty leaves it unchanged.
        if (!acUserAgent.isNullOrEmpty()) {
            val settings = findViewById<WebView>(R.id.webView).settings
            settings.userAgentString += " " + getInstance(this).acUserAgent
        }

        // Posts this activity as the Runnable; after 15000 ms, run sends the message that the
        // handler checks against pageNoteLoaded.
        handler.postDelayed(this, 15000)
    }

    /**
     * Asks for one Android permission, or, when it is already held, grants myRequest's held audio
     * and video resources at once. requestCode routes the later onRequestPermissionsResult call,
     * which acts only on 1001 and 1002.
     */
    fun askForPermission(origin: String, permission: String, requestCode: Int) {
        Log.d("WebView", "inside askForPermission for${origin}with$permission")
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                permission,
            ) !==
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat
                .requestPermissions(
                    this@ArmoredClientAC,
                    arrayOf(permission),
                    requestCode,
                )
        } else {
            myRequest.grant(heldResources(myRequest))
        }
    }

    /** The request's microphone and camera resources whose runtime permission the app holds. */
    private fun heldResources(request: PermissionRequest): Array<String> =
        request.resources.filter {
            (it == PermissionRequest.RESOURCE_AUDIO_CAPTURE && ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) ||
                (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE && ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        }.toTypedArray()

    override fun onDestroy() {
        // Clearing the flag keeps a timeout message from opening a dialog on a destroyed activity,
        // and removing the queued callbacks and messages lets none of them keep the activity.
        pageNoteLoaded = false
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Called from the handler's queue when the delay expires; it turns the Runnable into a message
     * so that handleMessage does the check.
     */
    override fun run() {
        handler.sendEmptyMessage(1001)
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only the Go action is handled; returning false for others lets the editor's default
        // behaviour run.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            val urlToLoad = urlEditor?.text.toString().trim()

            if (urlToLoad.isNotEmpty()) {
                if (urlToLoad.startsWith("https://")) {
                    findViewById<WebView>(R.id.webView).loadUrl(urlToLoad)
                } else if (urlToLoad.startsWith("http://")) {
                    findViewById<WebView>(R.id.webView).loadUrl(urlToLoad.replaceFirst("http", "https"))
                } else {
                    findViewById<WebView>(R.id.webView).loadUrl("https://$urlToLoad")
                }
            }

            // Hide the keyboard
            val imm = v!!.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)

            // Returning true marks the action as consumed; the keyboard is hidden even when the
            // field was empty.
            return true
        }
        return false
    }
}
