/*
 * Runs the registration screen. It places the credentials fragment in the main layout, or keeps a
 * restored one-time-code fragment there, and forwards every presenter callback to whichever one
 * registerView points at. On success, onRegistrationSuccess reads the otp value in the current
 * fragment's credentials to choose between showing the one-time-code screen and fetching the
 * configuration. The config fetch reports to a RegistrationConfigView, which calls back into
 * launchDeviceManager, launchDashboard or launchSecureBrowser. Each of those starts the next
 * screen with a "registration" extra and finishes this activity.
 */
package com.talrador.mobilesecurity.register.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.app.SBLogger
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.config.MobileSecurityAppConfig
import com.talrador.mobilesecurity.framework.MSBaseActivity
import com.talrador.mobilesecurity.getconfig.presenter.GetConfigPresenter
import com.talrador.mobilesecurity.mdm.EulaAC
import com.talrador.mobilesecurity.mdm.SelectServicesAC
import com.talrador.mobilesecurity.network.SBTrustManager
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.ui.Dashboard
import com.talrador.mobilesecurity.ui.SecureBrowserIntroAC

const val TAG = "sb.RegistrationActivity"

class RegistrationActivity : MSBaseActivity(), RegistrationContract.View {

    /**
     * Created with this activity at construction so that config results can call back into it, and
     * shared by every getConfig call.
     */
    private val getConfigView = RegistrationConfigView(this)
    /**
     * Both fragments are found again by their tags after recreation; a non-null otpFrag marks the
     * one-time-code step as active, which onRegistrationSuccess relies on.
     */
    private var frag: RegistrationFragment? = null
    private var otpFrag: RegistrationOtpFragment? = null

    /**
     * Receives every forwarded callback. It points at frag at first and is switched to otpFrag
     * when the code screen is shown. It is public so RegistrationConfigView can report config
     * failures to the visible screen.
     */
    var registerView: RegistrationContract.View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SBLogger.log(TAG, "onCreate")
        // This lookup runs first: a found OTP fragment causes an early return, so the credentials
        // fragment is neither looked up nor added, and frag stays null for the rest of the
        // activity's life.
        otpFrag = supportFragmentManager.findFragmentByTag("registration_otp_frag") as RegistrationOtpFragment?
        if (otpFrag != null) {
            // A restored OTP screen stays in place and keeps receiving the presenter callbacks.
            registerView = otpFrag
            return
        }
        frag = supportFragmentManager.findFragmentByTag("registration_frag") as RegistrationFragment?

        if (frag == null) {
            Log.d("FRAGMENT", "Frag is null, createing a new instance")
            frag = RegistrationFragment()
            // A fresh start adds the fragment; commitAllowingStateLoss lets the transaction run
            // even after the activity's state has been saved.
            supportFragmentManager.beginTransaction().add(
                R.id.mainFragmentLayout,
                frag!!, "registration_frag"
            ).commitAllowingStateLoss()
        } else {
            Log.d("FRAGMENT", "Frag is null, replacing a new instance")
            // A fragment restored by the fragment manager is put back into the layout under the
            // same tag instead of being created again.
            supportFragmentManager.beginTransaction().replace(
                R.id.mainFragmentLayout,
                frag!!, "registration_frag"
            )
                .commitAllowingStateLoss()
        }
        registerView = frag
    }


    override fun setPresenter(presenter: RegistrationContract.Presenter) {
    }

    // The placeholder otp value selects between requesting a one-time code and registering with one.
    override fun onRegistrationSuccess() {
        SBLogger.log("sb.", "onRegistrationSuccess otp=[${frag?.creds?.otp}]")

        // There are three outcomes. With no OTP screen, a frag otp equal to the request constant
        // swaps in the OTP fragment, and any other value completes registration. With an OTP
        // screen whose otp still equals its own constant, only that screen is notified, because a
        // new code was sent. With an OTP screen holding any other otp, the code was accepted and
        // the config is fetched.
        if (otpFrag == null || otpFrag?.creds?.otp == "Sentry3ay0TP") {
            if (otpFrag != null && otpFrag?.creds?.otp == "Sentry3ay0TP") {
                SBLogger.log("sb.", "onRegistrationSuccess OTP get new code successful")
                registerView?.onRegistrationSuccess()
            } else {
                if (frag?.creds?.otp == "OTP_SECRET_PLACEHOLDER") {
                    SBLogger.log("sb.", "onRegistrationSuccess OTP requested")
                    // The OTP fragment receives frag's credentials and then becomes registerView,
                    // so the callbacks that follow go to it.
                    otpFrag = RegistrationOtpFragment(frag!!.creds)
                    supportFragmentManager.beginTransaction().replace(R.id.mainFragmentLayout,
                        otpFrag!!, "registration_otp_frag")
                        .commitAllowingStateLoss()
                    registerView = otpFrag
                } else {
                    SBLogger.log("sb.", "onRegistrationSuccess OTP NOT supported")
                    registerView?.onRegistrationSuccess()
                    // Registration is complete at this point. The screen is told first, then the
                    // configuration is fetched, and its result decides which screen comes next.
                    getConfig()
                }

            }
        } else {
            SBLogger.log("sb.", "onRegistrationSuccess OTP registered")
            registerView?.onRegistrationSuccess()
            getConfig()
        }
    }


    override fun onRegistrationValidationFailed(reasonCode: Int) {
        SBLogger.log("sb.", "onRegistrationValidationFailed")
        registerView?.onRegistrationValidationFailed(reasonCode)
    }

    override fun onRegistrationFailed(errorCode: Int) {
        SBLogger.log(TAG, "onRegistrationFailed $errorCode")
        registerView?.onRegistrationFailed(errorCode)
    }

    override fun onRegistrationFailed(errorCode: Int, data: String) {
        SBLogger.log(TAG, "onRegistrationFailed $errorCode $data")
        registerView?.onRegistrationFailed(errorCode, data)
    }

    override fun onCertificateInvalid() {
        registerView?.onCertificateInvalid()
    }

    override fun onNetworkconnectionFailed() {
        registerView?.onNetworkconnectionFailed()
    }

    /**
     * A new presenter is built on each call and started before the request. The trust manager
     * named "mobileCert" is passed together with its socket factory for the connection.
     */
    private fun getConfig() {
        val presenter = GetConfigPresenter(getConfigView,
            AppConfig.getInstance(),
            System.getInstance(this))
        val sbTrustManager = SBTrustManager(this, "mobileCert")
        presenter.start()

        presenter.getConfig(sbTrustManager.getSslSocketFactory()!!, sbTrustManager)
    }

    /**
     * On the device-admin path, the EULA screen comes first only when the config requires it and
     * it has not yet been accepted; otherwise service selection opens. In both cases finish()
     * removes this activity from the back stack.
     */
    fun launchDeviceManager() {
        if (AppConfig.getInstance().eulaRequired && !MobileSecurityAppConfig.getInstance().isEulaAccepted) {
            val intent = Intent(this, EulaAC::class.java)
            intent.putExtra("registration", "success")
            startActivity(intent)
        } else {
            val intent = Intent(this, SelectServicesAC::class.java)
            intent.putExtra("registration", "success")
            startActivity(intent)
        }
        finish()
    }

    fun launchDashboard() {
        val intent = Intent(this, Dashboard::class.java)
        intent.putExtra("registration", "success")
        startActivity(intent)
        finish()
    }


    /**
     * The intro screen opens only when the config asks for it and the preference says it has not
     * been shown. Otherwise the browser class named in AppConfig is started directly.
     */
    fun launchSecureBrowser() {
        val intent =
            if (AppConfig.getInstance().introNeeded && !PrefManager.getInstance(this).introShown)
                Intent(this, SecureBrowserIntroAC::class.java)
            else
                Intent(this, AppConfig.getInstance().secureBrowserClass)
        intent.putExtra("registration", "success")
        startActivity(intent)
        finish()
    }

    /**
     * This runs on every resume, so the footer is hidden again each time the user returns to this
     * screen.
     */
    override fun onPostResume() {
        super.onPostResume()
        hideFooter()
    }
}
