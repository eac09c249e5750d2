/*
 * Runs the one-time-code step of registration. It inflates the OTP layout and reads the earlier
 * email, device name and member id or code back from its arguments. When one of two views is
 * tapped, it builds a four-field RegistrationCreds, sets the inherited creds, shows the progress
 * bar and calls the inherited login(). onAttach installs a RegistrationStyle3Presenter before the
 * view exists. Every registration outcome callback defers to the base class first and then hides
 * the progress bar, so the bar stays visible from a tap until one of those callbacks arrives.
 */
package com.talrador.mobilesecurity.register.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.Alerts
import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.app.SBLogger
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.register.RegistrationValidator
import com.talrador.mobilesecurity.register.RegistrationValidatorHandler
import com.talrador.mobilesecurity.register.presenter.RegistrationStyle3Presenter

class RegistrationOtpFragment() : BaseRegistrationFragment(), RegistrationValidatorHandler {

    // The creds are kept in the arguments, which the system gives back when it rebuilds this
    // fragment through the no-argument constructor.
    constructor(registrationCreds: RegistrationCreds) : this() {
        arguments = Bundle().apply { putStringArray("creds", arrayOf(registrationCreds.emailId, registrationCreds.deviceName, registrationCreds.memberIdOrCode)) }
    }

    /**
     * Rebuilt from the stored array on each read, so every access yields a new object, and indices
     * 0, 1 and 2 follow the order the constructor writes. It throws if the fragment has no
     * arguments or no "creds" entry, as when it is made through the bare constructor and never
     * given them.
     */
    val registrationCreds: RegistrationCreds
        get() = requireArguments().getStringArray("creds")!!.let { RegistrationCreds(it[0], it[1], it[2]) }

    var registrationValidator: RegistrationValidator? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.frag_otp_registration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Specify on click and different actions on UI buttons
        view.findViewById<Button>(R.id.buttonOtpContinue).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Read from the view at tap time and then trimmed, so a code of only spaces counts
                // as empty and shows the alert instead of logging in.
                var otpCode = requireView().findViewById<EditText>(R.id.editLoginOtpCode).text.toString()
                otpCode = otpCode.trim()
                if (otpCode.isEmpty()) {
                    Alerts.showAlert(activity!!, resources.getString(R.string._OtpCodeEmpty_))
                } else {
                    // The three stored fields are copied and the trimmed code becomes the fourth,
                    // and creds is assigned before login() is called.
                    creds =  RegistrationCreds(registrationCreds.emailId, registrationCreds.deviceName, registrationCreds.memberIdOrCode, otpCode)
                    SBLogger.log("sb.", "buttonOtpContinue")
                    SBLogger.log("sb.", creds.emailId.toString())
                    SBLogger.log("sb.", creds.deviceName.toString())
                    SBLogger.log("sb.", creds.memberIdOrCode.toString())
                    val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                    // Shown here and set back to GONE only by the outcome callbacks further down.
                    progressBar.visibility = View.VISIBLE
                    login()
                }
            }
        })
        view.findViewById<TextView>(R.id.textNewCode).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Unlike the continue path there is no input check: the fourth field is the fixed
                // literal, not anything the user typed.
                creds =  RegistrationCreds(registrationCreds.emailId, registrationCreds.deviceName, registrationCreds.memberIdOrCode, "Sentry3ay0TP")
                SBLogger.log("sb.", "textNewCode")
                SBLogger.log("sb.", creds.emailId.toString())
                SBLogger.log("sb.", creds.deviceName.toString())
                SBLogger.log("sb.", creds.memberIdOrCode.toString())
                SBLogger.log("sb.", creds.otp.toString())
                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.VISIBLE
                login()
            }
        })
    }

    override fun onLoginCredentialsCheckSuccess(creds: RegistrationCreds) {
        TODO("Not yet implemented")
    }

    override fun onLoginCredentialCheckFailed(reasonCode: Int) {
        TODO("Not yet implemented")
    }
    /**
     * Called when a fragment is first attached to its activity.
     * {@link #onCreate(Bundle)} will be called after this.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement RegistrationContract.View, or this cast throws; the
        // config and System objects come from their getInstance accessors.
        setPresenter(RegistrationStyle3Presenter(activity as RegistrationContract.View, AppConfig.getInstance(), System.getInstance(context)))
    }

    override fun onRegistrationSuccess() {
        super.onRegistrationSuccess()
        // requireView throws if this arrives after the view is destroyed, so these callbacks rely
        // on the view still being attached.
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
        SBLogger.log("sb.RegistrationOtpFragment", "onRegistrationSuccess")
    }

    override fun onRegistrationValidationFailed(reasonCode:Int) {
        super.onRegistrationValidationFailed(reasonCode)
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
    }

    override fun onRegistrationFailed(errorCode:Int) {
        super.onRegistrationFailed(errorCode)
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
    }
    override fun onRegistrationFailed(errorCode:Int, data:String) {
        super.onRegistrationFailed(errorCode, data)
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
    }
    override fun onNetworkconnectionFailed() {
        super.onNetworkconnectionFailed()
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
    }
    /**
     * Nothing extra is saved because the credentials already live in the arguments, which the
     * system restores on its own.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }
}
