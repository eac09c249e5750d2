/*
 * Runs a screen where the user sets a device passcode and sends it to the server. On start, a
 * config fetch runs with this activity as its view. Any non-empty "password" in the result closes
 * the screen with RESULT_OK. An empty or missing one shows the entry form. Submitting a valid
 * entry hides the form behind a progress bar and hands the passcode to a separate set-config
 * presenter, whose callbacks either close the screen or bring the form back. Back is blocked, so
 * the only exits are those two success paths.
 */
package com.talrador.mobilesecurity.mdm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.TalraDor.appConfiguration.AppConfigBase
import com.talrador.mobilesecurity.utils.DebugTracing
import com.TalraDor.common.Utils
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.core.MSAppCompatActivity
import com.talrador.mobilesecurity.getconfig.GetConfigContract
import com.talrador.mobilesecurity.getconfig.SetConfigContract
import com.talrador.mobilesecurity.getconfig.presenter.GetConfigPresenter
import com.talrador.mobilesecurity.getconfig.presenter.SetConfigPresenter
import com.talrador.mobilesecurity.network.SBTrustManager

import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The activity itself is the GetConfigContract.View for the initial fetch; the set request uses
 * the separate setConfigView object below, because the two contracts need different callbacks.
 */
class DevicePasswordAC: MSAppCompatActivity(), View.OnClickListener , GetConfigContract.View
{
    var debugTracing = DebugTracing.getInstance()
    var appConfig = AppConfigBase.getInstance()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onCreate: null")
        }
        else {
            debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onCreate: NOT null")
        }

        setContentView(R.layout.devicepassword_ac)
    }

    // Returns the inverse of the preference: with screenshot protection on, capture is reported as
    // not enabled.
    override fun isScreenCaptureEnabled(): Boolean {


        Log.d("SCREEN_PROTECTION", "Screen protection is turned " + if (PrefManager.getInstance(this).screenShotProtectionEnabled) "on" else "off")
        return !PrefManager.getInstance(this).screenShotProtectionEnabled

    }

    override fun onStart()
    {
        super.onStart()

        debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onStart")

        // Registered in onStart, so the listener is set again each time the activity becomes
        // visible.
        findViewById<Button>(R.id.submitButton).setOnClickListener(this)

        // A new presenter and trust manager are built on every onStart, so the config fetch
        // repeats whenever the screen comes back to the foreground.
        val getConfigPresenter = GetConfigPresenter(this, AppConfig.getInstance(), System.getInstance(this))
        val trustManager = SBTrustManager(this, "mobileCert")
        getConfigPresenter.start()
        // The !! throws if no socket factory was built.
        getConfigPresenter.getConfig(trustManager.getSslSocketFactory()!!, trustManager)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.submitButton -> submitPressed()
        }
    }

    fun submitPressed()
    {
        // Grab password. Must agree with confirmation password field and be minimum 4 digits
        val et1 = findViewById<EditText>(R.id.password1)
        // The trim predicate strips every leading and trailing character with a code at or below a
        // space, so control characters go too, not just blanks.
        val pass1 = et1.text.toString().trim { it <= ' ' }

        val et2 = findViewById<EditText>(R.id.password2)
        val pass2 = et2.text.toString().trim { it <= ' ' }

        // Length is measured after trimming: " 12 " becomes "12" and is rejected. Both fields must
        // then match exactly, character for character.
        if (pass1.length < 4 || pass1 != pass2) {
            Utils.alertMessage(this, getString(R.string._OKText_), "Passcodes should be the same and at least 4 digits", null)
        } else {
            sendPasswordToServer(pass1)
        }
    }

    override fun onResume() {
        super.onResume()

        debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onResume")
    }

    override fun onPause() {
        super.onPause()

        debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onPause")
    }

    override fun onStop() {
        super.onStop()

        debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onStop")
    }

    override fun onDestroy() {
        super.onDestroy()

        debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onDestroy")
    }

    override fun onRestart() {
        super.onRestart()

        debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onRestart")
    }

    // Shows the progress bar and hides the form; showPasswordFrag is its exact inverse, so only
    // one of the two is visible at a time.
    private fun showWaitFrag()
    {
        val progress = findViewById<ProgressBar>(R.id.progressBar)
        progress.visibility = View.VISIBLE
        val layout = findViewById<LinearLayout>(R.id.contentLayout)
        layout.visibility = View.GONE
    }

    private fun showPasswordFrag() {
        val layout = findViewById<LinearLayout>(R.id.contentLayout)
        layout.visibility = View.VISIBLE
        val progress = findViewById<ProgressBar>(R.id.progressBar)
        progress.visibility = View.GONE
    }

    override fun finish()
    {
        // The transition override is called right after super.finish() so that the close runs with
        // no exit animation.
        super.finish()
        // No exit animation
        overridePendingTransition(0, 0)
    }

    // Does not call super, so the back press is swallowed and the activity stays.
    override fun onBackPressed() {
        // We don't allow user to back out.
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onActivityResult ")
    }

    private fun sendPasswordToServer(password: String) {

        // The form is hidden while the request runs. The failure callbacks below show it again,
        // and onConfigUpdateSuccess closes the screen.
        showWaitFrag()
        // Uses setConfigView rather than this, keeping the set-request callbacks apart from the
        // get-config ones this activity implements.
        val setConfigPresenter = SetConfigPresenter(setConfigView, System.getInstance(this))
        val trustManager = SBTrustManager(this, "mobileCert")
        setConfigPresenter.start()
        setConfigPresenter.setConfig(password, trustManager.getSslSocketFactory()!!, trustManager)

    }

    // Each failure callback brings the form back so the user can retry; only onConfigUpdateSuccess
    // ends the screen. The presenter handed to setPresenter is ignored.
    val setConfigView = object: SetConfigContract.View {
        override fun onCertificateInvalid() {
            showPasswordFrag()
        }

        override fun onNetworkconnectionFailed() {
            showPasswordFrag()
        }

        override fun onCheckLicenseFailed() {
            showPasswordFrag()
        }

        override fun onConfigUpdateFailed(errorCode: Int) {
            showPasswordFrag()
        }

        override fun onConfigUpdateFailed(errorCode: Int, data: String) {
            showPasswordFrag()
        }

        override fun setPresenter(presenter: SetConfigContract.Presenter) {
        }

        override fun onConfigUpdateSuccess() {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    // Holds what httpSetConfig parsed; it starts as lock=false, wipe=false, password=null.
    inner class HttpSetConfigResult(var lock: Boolean, var wipe: Boolean, var password: String?)

    // Performs the request on the IO dispatcher. Any exception is caught silently, so on failure
    // the caller gets the defaults above.
    suspend fun httpSetConfig(url: String): HttpSetConfigResult {
        val result = HttpSetConfigResult(false, false, null)
        withContext(Dispatchers.IO)
        {
            try {
                val urlConnection = URL(url).openConnection() as HttpURLConnection
                val inputStream = BufferedInputStream(urlConnection.inputStream)
                val responseStr = Utils.convertStreamToString(inputStream)
                // Lowercasing makes the key checks case-insensitive: "LOCK=1" still sets lock.
                val lowerCaseStr = responseStr.lowercase(Locale.getDefault())
                if (lowerCaseStr.contains("lock=1")) {
                    result.lock = true
                }
                if (lowerCaseStr.contains("wipe=1")) {
                    result.wipe = true
                }
                // Only the first "password=" in the response is used.
                val passwordIndex = lowerCaseStr.indexOf("password=")
                if (passwordIndex != -1)
                {
                    val passwordStartIndex = passwordIndex + "password=".length
                    var passwordSubStr: String? = null
                    // -1 marks "no usable value": if the text after "password=" does not begin
                    // with a digit, the first split piece is empty, toInt throws, and password
                    // stays unset. For "password=abc" the result's password remains null.
                    var password = -1
                    try {
                        // Only the leading digits are the value; the next parameter starts after them.
                        passwordSubStr = lowerCaseStr.substring(passwordStartIndex).split("[^0-9]".toRegex()).toTypedArray()[0]
                        // Only accept the value if it starts with a number
                        password = passwordSubStr.toInt()
                    }
                    catch (E: Exception) {
                    }
                    if (password != -1) {
                        // This stores the leading digits as they were sent, leading zeros kept.
                        // For "password=1234&wipe=1" it stores "1234".
                        result.password = passwordSubStr
                    }
                }
            }
            catch (e: Exception) {
            }
        }
        return result
    }

    override fun onConfigReceived(configDataMap: HashMap<String, String>)
    {
        // parseBoolean is true only for "true" in any case; a missing key gives null, which parses
        // as false.
        val lock = java.lang.Boolean.parseBoolean(configDataMap["lock"])
        val wipe = java.lang.Boolean.parseBoolean(configDataMap["wipe"])
        val newPassword = configDataMap["password"]

        // A missing or empty password shows the form; any other value closes the screen with
        // RESULT_OK without asking.
        if (newPassword == null || newPassword.isEmpty())
        {
            showPasswordFrag()
        }
        else
        {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    // The fetch-failure callbacks below are empty, so a failed initial fetch changes nothing here;
    // the screen keeps whatever visibility the layout set.
    override fun setPresenter(presenter: GetConfigContract.Presenter) {
    }

    override fun onCertificateInvalid() {
    }

    override fun onNetworkconnectionFailed() {
    }

    override fun onCheckLicenseFailed() {
    }

    override fun onConfigFailed(errorCode: Int) {
    }

    override fun onConfigFailed(errorCode: Int, data: String) {
    }
}
