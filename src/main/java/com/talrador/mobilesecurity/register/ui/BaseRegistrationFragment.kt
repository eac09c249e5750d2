/*
 * Runs the view side of device registration: a subclass fills creds, login() wraps them with a
 * certificate-backed SBTrustManager and hands them to the presenter, and the presenter reports
 * back through the RegistrationContract.View callbacks. Those callbacks mostly turn result and
 * validation codes into alerts. Error code 34 with data is the exception: it opens
 * DeleteRegisteredDeviceAC, whose result comes back through onActivityResult. There the fragment
 * may unsubscribe the chosen device from Hermes and then repeats login with that device's id and
 * label. setPresenter must run before login, because until then the presenter reference is null
 * and login does nothing.
 */
package com.talrador.mobilesecurity.register.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.fragment.app.Fragment

import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.Alerts
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.dms.HermesRepo
import com.talrador.mobilesecurity.network.SBTrustManager
import com.talrador.mobilesecurity.network.register.RegistrationResponse
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.ui.DeleteRegisteredDeviceAC

abstract class BaseRegistrationFragment : Fragment(), RegistrationContract.View {

    /**
     * Subclasses must assign this before login or onActivityResult reads it; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var creds: RegistrationCreds

    /**
     * Stays null until setPresenter, so the safe calls in both login overloads silently skip the
     * request.
     */
    private var registrationPresenter: RegistrationContract.Presenter? = null
    /**
     * Counts generic failures only while advanced failure messaging is enabled; nothing here
     * resets it, so once it reaches 2 every later generic failure shows the advanced message.
     */
    private var failCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across activity recreation, so the presenter, creds and failCount
        // survive, for example, a rotation.
        retainInstance = true
    }

    fun login() {
        //call presenter to initiate validation and the registration process
        creds.let {
            // A fresh trust manager is built on each call, and both it and its socket factory go
            // to the presenter; the !! throws if the factory is null.
            val manager = SBTrustManager(activity as Context, "mobileCert")
            registrationPresenter?.login(
                creds,
                manager.getSslSocketFactory()!!,
                manager
            )
        }
    }

    /**
     * Variant used after the user picks a device to replace; the presenter receives that device's
     * internal id and label along with the creds.
     */
    fun login(toBeReplacedDeviceInternalId: String,toBeReplacedDeviceLable:String) {
        creds.let {
            val manager = SBTrustManager(activity as Context, "mobileCert")
            registrationPresenter?.login(
                creds,
                toBeReplacedDeviceInternalId,
                toBeReplacedDeviceLable,
                manager.getSslSocketFactory()!!,
                manager
            )
        }

    }

    override fun onRegistrationSuccess() {
        //Do nothing, let child fragment implement any functionality required
    }

    /**
     * For the else branch with the advanced flag on, failures one and two raise failCount to 1 and
     * 2 and show the basic alert. The third failure finds failCount at 2, which is not below 2, so
     * it shows the advanced alert.
     */
    override fun onRegistrationFailed(errorCode: Int) {
        when (errorCode) {
            RegistrationResponse.DUPLICATED_PHONE_LABEL -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._RegisterFailDeviceName_))
            }

            34 -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._RegisterFailDeviceLimitGeneric_))
            }

            RegistrationResponse.INVALID_OTP -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._RegistrationInvalidOtp_))
            }

            RegistrationResponse.EXPIRED_OTP -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._RegistrationExpiredOtp_))
            }

            else -> {
                // without advanced failure messaging always show the basic alert
                if (!AppConfig.instance.registrationFailureGeneric2Advanced) {
                    Alerts.showAlert(activity!!, resources.getString(R.string._RegistrationFail1Message_))
                } else if (failCount < 2) {
                    // first 2 times show basic alert.
                    failCount += 1
                    Alerts.showAlert(activity!!, resources.getString(R.string._RegistrationFail1Message_))
                } else {
                    // third time show the advanced alert instead
                    showAdvancedRegistrationFailureMessage()
                }
            }
        }
    }

    /**
     * Open so a subclass can replace the alert shown after repeated generic failures.
     */
    open fun showAdvancedRegistrationFailureMessage() {
        Alerts.showAlert(activity!!, resources.getString(R.string._RegistrationFail2Message_))
    }

    /**
     * Any reason code not listed here falls through the when and shows nothing.
     */
    override fun onRegistrationValidationFailed(reasonCode: Int) {

        when (reasonCode) {
            RegistrationCreds.BLANK_EMAIL -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._EmailAddressEmpty_))
            }

            RegistrationCreds.INVALID_EMAIL -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._EmailParseWarning_))
            }

            RegistrationCreds.EMAIL_LENGTH_EXCEEDED -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._EmailAddressTooLong_))
            }

            RegistrationCreds.BLANK_MEMBERSHIP_NUMBER -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._MembershipNumberEmpty_))
            }

            RegistrationCreds.MEMBERSHIP_NUMBER_LENGTH_EXCEEDED -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._MembershipNumberTooLong_))
            }

            RegistrationCreds.BLANK_LAST_NAME -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._LastNameEmpty_))
            }

            RegistrationCreds.LAST_NAME_LENGTH_EXCEEDED -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._LastNameTooLong_))
            }

            RegistrationCreds.BLANK_PASSWORD -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._ConfirmationCodeEmpty_))
            }

            RegistrationCreds.BLANK_CONFIRMATION_CODE -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._ConfirmationCodeEmpty_))
            }

            RegistrationCreds.INVALID_CONFIRMATION_CODE -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._MembershipNumberParseWarning_))
            }

            RegistrationCreds.CONFIRMATION_CODE_LENGTH_EXCEEDED -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._ConfirmationCodeTooLong_))
            }

            RegistrationCreds.CONFIRMATION_CODE_LENGTH_TOO_SHORT -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._ConfirmationCodeTooShort_))
            }

            RegistrationCreds.BLANK_DEVICE_NAME -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._PhoneNameEmpty_))
            }

            RegistrationCreds.INVALID_DEVICE_NAME -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._PhoneNameInvalidCharacters_))
            }

            RegistrationCreds.DEVICE_NAME_LENGTH_EXCEEDED -> {
                Alerts.showAlert(activity!!, resources.getString(R.string._PhoneNameTooLong_))
            }
        }
    }

    override fun onNetworkconnectionFailed() {
        Alerts.showAlert(activity!!, resources.getString(R.string._RegistrationNetworkError_))
    }

    override fun onCertificateInvalid() {
        //TODO: take appopriate action to connect safely
    }

    /**
     * This overload carries server data: for 34 the data string is forwarded to the
     * device-deletion screen, and any other code shows the data itself as the alert text.
     */
    override fun onRegistrationFailed(errorCode: Int, data: String) {
        when (errorCode) {
            34 -> {
                var intent =
                    Intent(activity, DeleteRegisteredDeviceAC::class.java)
                intent.putExtras(Bundle().apply {
                    putString("device_list_string", data)
                })
                // start activity
                startActivityForResult(
                    intent,
                    10268
                )
            }
            else -> {
                Alerts.showAlert(activity!!, data)
            }

        }
    }


    override fun setPresenter(presenter: RegistrationContract.Presenter) {
        registrationPresenter = presenter
        // The presenter is started as soon as it is attached, so it can call back into this view
        // right away.
        presenter.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is stopped only when the fragment is really destroyed; because of
        // retainInstance this does not happen on a configuration change.
        registrationPresenter?.stop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result for this fragment's own request is handled; any other result goes to
        // the default handling.
        if (requestCode == 10268 && resultCode == Activity.RESULT_OK) {
            val toBeReplacedDeviceInternalId = data?.getStringExtra("device_id")
            val toBeReplacedDeviceLable = data?.getStringExtra("device_label")
            var toBeReplacedDeviceHwId = data?.getStringExtra("device_hwid")
            var toBeReplacedDeviceBrand = data?.getStringExtra("device_brand")

            // Both the internal id and the label must be present to retry the login; otherwise the
            // result is passed to super.
            if (creds != null && toBeReplacedDeviceInternalId != null && toBeReplacedDeviceLable != null) {

                // Hardware id and brand are used only when DMS notifications are enabled, and the
                // !! throws if either extra is missing.
                if (AppConfig.instance.showDMSNotification)
                    unsubscribeHermes(toBeReplacedDeviceHwId!!,toBeReplacedDeviceBrand!!)

                // Registration is retried with the selected device marked for replacement.
                login(toBeReplacedDeviceInternalId, toBeReplacedDeviceLable)
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun unsubscribeHermes(hwId: String, brand: String){
        // The completion callback only logs, so the login retry does not wait for the unsubscribe
        // to finish.
        HermesRepo.unSubscribe(requireContext(),brand,creds.memberIdOrCode,hwId) {
            Log.d("Talrador.FCM", "Un-Subscribed to Hermes")
        }

    }
}
