/*
 * Collects an email address, membership number and device name from a registration form, checks
 * them, looks up the member's brand over HTTP and then calls login(). A tap on the verify button
 * stores a RegistrationCreds in the inherited creds property and hands it to a
 * RegistrationStyle3Validator. That validator reports back through onLoginCredentialsCheckSuccess
 * or onLoginCredentialCheckFailed on this fragment. On success getInfo runs, and its response
 * decides whether creds is rebuilt with a fourth argument before login. Failure callbacks hide the
 * progress bar, and the three field values survive recreation through saved instance state keys.
 */
package com.talrador.mobilesecurity.register.ui

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.app.SBHttpError
import com.talrador.mobilesecurity.app.SBHttpRequest
import com.talrador.mobilesecurity.app.SBLogger
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.register.RegistrationValidator
import com.talrador.mobilesecurity.register.RegistrationValidatorHandler
import com.talrador.mobilesecurity.register.presenter.RegistrationStyle3Presenter
import com.talrador.mobilesecurity.register.validator.RegistrationStyle3Validator
import org.json.JSONObject

class RegistrationFragment : BaseRegistrationFragment(), RegistrationValidatorHandler {

    /**
     * Replaced with a new validator on every tap of the verify button, and null until the first
     * tap.
     */
    var registrationValidator: RegistrationValidator? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passes false so the view is not attached to the container here; the fragment manager
        // attaches it.
        return inflater.inflate(R.layout.frag_registration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads the keys written in onSaveInstanceState, and a missing key leaves the field empty.
        if (savedInstanceState != null) {
            Log.d("FRAGMENT", "Readingd the data $savedInstanceState")
            this.view!!.findViewById<EditText>(R.id.editLoginEmailAddress).setText(
                savedInstanceState.getString("email_key", "")
            )
            this.view!!.findViewById<EditText>(R.id.editMembershipNumber).setText(
                savedInstanceState.getString("member_id_key", "")
            )
            this.view!!.findViewById<EditText>(R.id.editDeviceName).setText(
                savedInstanceState.getString("device_name_key", "")
            )
        }

        this.view!!.findViewById<Button>(R.id.buttonVerifyIdentity).setOnClickListener {
            onRegisterButtonTapped()
        }
        // If the app config allows it, pre-fill the device name with the manufacturer and model.
        if (AppConfig.getInstance().prefillDeviceName) {
            // Runs after the restore above, so when pre-fill is on it overwrites any restored
            // device name. A manufacturer "X" and model "Y" give "X Y".
            this.view!!.findViewById<EditText>(R.id.editDeviceName).setText(
                Build.MANUFACTURER + " " + Build.MODEL,
                TextView.BufferType.EDITABLE
            )
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The presenter is made on attach because it needs the context. The cast throws
        // ClassCastException if the host activity does not implement RegistrationContract.View.
        setPresenter(RegistrationStyle3Presenter(
            activity as RegistrationContract.View,
            AppConfig.getInstance(),
            System.getInstance(context)
        ))
    }

    override fun onRegistrationValidationFailed(reasonCode: Int) {
        super.onRegistrationValidationFailed(reasonCode)
        // Hides the bar that was shown for the lookup or login before marking any field.
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        // Reason codes 1, 31 and 21 (the style 3 validator's) mark the email, membership and
        // device-name fields. Any other code only hides the progress bar.
        if (reasonCode == RegistrationCreds.BLANK_EMAIL) {
            // Each call marks at most one field, because the branches are exclusive.
            view!!.findViewById<EditText>(R.id.editLoginEmailAddress).error =
                resources.getString(R.string._EmailAddressEmpty_)
        } else if (reasonCode == RegistrationCreds.BLANK_MEMBERSHIP_NUMBER) {
            view!!.findViewById<EditText>(R.id.editMembershipNumber).error =
                resources.getString(R.string._MembershipNumberEmpty_)
        } else if (reasonCode == RegistrationCreds.BLANK_DEVICE_NAME) {
            view!!.findViewById<EditText>(R.id.editDeviceName).error =
                resources.getString(R.string._PhoneNameEmpty_)
        }
    }

    /**
     * This overload and the next one both defer to the base class and then only hide the progress
     * bar.
     */
    override fun onRegistrationFailed(errorCode: Int) {
        super.onRegistrationFailed(errorCode)
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    override fun onRegistrationFailed(errorCode: Int, data: String) {
        super.onRegistrationFailed(errorCode, data)
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * Also only hides the bar after the base class handles the lost connection.
     */
    override fun onNetworkconnectionFailed() {
        super.onNetworkconnectionFailed()
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the live text under the same three keys that onViewCreated reads back.
        val emailView = view!!.findViewById<EditText>(R.id.editLoginEmailAddress)
        outState.putString("email_key", emailView.text.toString())
        val memberIdView = view!!.findViewById<EditText>(R.id.editMembershipNumber)
        outState.putString("member_id_key", memberIdView.text.toString())
        val deviceNameView = view!!.findViewById<EditText>(R.id.editDeviceName)
        outState.putString("device_name_key", deviceNameView.text.toString())
        Log.d("FRAGMENT", "editDeviceName")
    }

    /**
     * Email and membership number are trimmed but the device name is kept as typed. So " A1 " is
     * sent as "A1", while a device name keeps its spaces.
     */
    fun onRegisterButtonTapped() {
        SBLogger.log("sb.", "onRegisterButtonTapped")
        val emailAddressView = view!!.findViewById<EditText>(R.id.editLoginEmailAddress)
        val emailAddress = emailAddressView.text.toString().trim()
        val deviceNameView = view!!.findViewById<EditText>(R.id.editDeviceName)
        val deviceName = deviceNameView.text.toString()
        val membershipNumberView = view!!.findViewById<EditText>(R.id.editMembershipNumber)
        val memberIdOrCode = membershipNumberView.text.toString().trim()
        // Sets the inherited creds, which getInfo reads for the member id and may later replace.
        creds = RegistrationCreds(emailAddress, deviceName, memberIdOrCode)
        registrationValidator = RegistrationStyle3Validator(creds)
        // Passes this fragment as the handler, so the result comes back through the two callbacks
        // below.
        registrationValidator!!.validateCreds(this)
    }

    override fun onLoginCredentialsCheckSuccess(creds: RegistrationCreds) {
        SBLogger.log("sb.", "onLoginCredentialsCheckSuccess")
        // Shows the bar during the lookup, and getInfo's callbacks hide it and show it again
        // around login.
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        getInfo()
    }

    override fun onLoginCredentialCheckFailed(reasonCode: Int) {
        SBLogger.log("sb.", "onLoginCredentialCheckFailed")
        // Sends validator failures down the same path as other validation failures, so fields are
        // marked and the bar is hidden.
        onRegistrationValidationFailed(reasonCode)
    }

    // Looks up the member's brand to decide whether OTP is supported, then logs in.
    private fun getInfo() {
        // The member id is joined into the body as it stands, so member id 12345 gives
        // "brand=g_generic&member_id=12345".
        val params = "brand=g_generic&member_id=" + creds.memberIdOrCode
        // Stays empty unless the response holds a brand, so any response that does not match falls
        // through to the non-OTP branch.
        var brand = ""
        // The server base comes from the ms.apiServer system property when it is set, and
        // get_info.php is appended to it.
        SBHttpRequest.run(
            java.lang.System.getProperty("ms.apiServer", "https://api.vendor.example") + "/get_info.php",
            params,
            { json: String ->
                // The view is gone when the user left or the screen is being rebuilt.
                if (view == null) return@run
                view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                SBLogger.log("sb.getInfo", "onResponse $json")
                // The response is a JSON array holding one object; take the object out of it.
                if (json.startsWith("[{") && json.endsWith("}]")) {
                    // For [{"brand":"b"}], cutting from the first "{" to the last "}" leaves
                    // {"brand":"b"}.
                    val subString = json.substring(
                        json.indexOf("{"),
                        json.lastIndexOf("}") + 1
                    )
                    SBLogger.log("sb.getInfo", "onResponse $subString")
                    val jsonObject = JSONObject(subString)
                    SBLogger.log("sb.getInfo", "onResponse $jsonObject")
                    if (jsonObject.has("brand")) {
                        brand = jsonObject.getString("brand")
                    }
                }
                // Only this exact brand selects the four-argument creds, and every other value,
                // including the empty string, goes to the else branch.
                if (brand == "ca_demo_fr") {
                    SBLogger.log("sb.getInfo", "onResponse OTP Supported")
                    // Reads the fields again when the response arrives, so edits made during the
                    // lookup are what login uses.
                    val emailAddress =
                        view!!.findViewById<EditText>(R.id.editLoginEmailAddress)
                            .text.toString().trim()
                    val deviceName = view!!
                        .findViewById<EditText>(R.id.editDeviceName).text.toString()
                    val membershipNumberView =
                        view!!.findViewById<EditText>(R.id.editMembershipNumber)
                    val memberIdOrCode = membershipNumberView.text.toString().trim()
                    creds = RegistrationCreds(
                        emailAddress, deviceName, memberIdOrCode, "OTP_SECRET_PLACEHOLDER"
                    )
                } else {
                    SBLogger.log("sb.getInfo", "onResponse OTP NOT Supported")
                    val emailAddress =
                        view!!.findViewById<EditText>(R.id.editLoginEmailAddress)
                            .text.toString().trim()
                    val deviceName = view!!
                        .findViewById<EditText>(R.id.editDeviceName).text.toString()
                    val membershipNumberView =
                        view!!.findViewById<EditText>(R.id.editMembershipNumber)
                    val memberIdOrCode = membershipNumberView.text.toString().trim()
                    creds = RegistrationCreds(emailAddress, deviceName, memberIdOrCode)
                }
                // Shows the bar again, because this callback hid it on entry and login is still
                // running.
                view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                login()
            },
            { error: SBHttpError ->
                if (view == null) return@run
                // The bar is hidden and then shown again at once, so it stays visible while login
                // runs.
                view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                SBLogger.log("sb.getInfo", "onError $error")
                // A failed lookup registers with the creds read at the tap, which carry no OTP.
                view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                login()
            })
    }
}
