/*
 * Validates the email, then the device name, then the member id or code, stopping at the first
 * failing rule and passing that rule's RegistrationCreds constant to the handler. If all checks
 * pass, the credentials go to onLoginCredentialsCheckSuccess. Each field must be non-empty and
 * within its length limit, and the email and device name must also match their patterns.
 */
package com.talrador.mobilesecurity.register.validator

import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationValidatorHandler

import java.util.regex.Pattern

internal class RegistrationStyle3Validator : BaseRegistrationValidator {

    companion object {
        private const val MEMBERSHIP_NUMBER_MAX_LENGTH = 50
        private const val DEVICE_NAME_MAX_LENGTH = 30
        private const val EMAIL_ADDRESS_MAX_LENGTH = 150
        private const val EMAIL_REGX = "^[\\w!#\$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#\$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}\$"
    }

    constructor(creds: RegistrationCreds) : super(creds) {
    }

    override fun validateCreds(handler: RegistrationValidatorHandler) {
        var deviceNameRegx = "[[\\p{L}][0-9][-][_][\\s]]+"
        val deviceName = mRegistrationCreds.deviceName
        val email = mRegistrationCreds.emailId
        val memberIdOrCode = mRegistrationCreds.memberIdOrCode

        val pattern = Pattern.compile(EMAIL_REGX)

        if (email.isEmpty()){
            handler.onLoginCredentialCheckFailed(RegistrationCreds.BLANK_EMAIL)
        } else if (email.length > EMAIL_ADDRESS_MAX_LENGTH){
            handler.onLoginCredentialCheckFailed(RegistrationCreds.EMAIL_LENGTH_EXCEEDED)
        }else if (!pattern.matcher(email).matches()){
            handler.onLoginCredentialCheckFailed(RegistrationCreds.INVALID_EMAIL)
        } else if (deviceName.isEmpty()){
            handler.onLoginCredentialCheckFailed(RegistrationCreds.BLANK_DEVICE_NAME)
        } else if (deviceName.length > DEVICE_NAME_MAX_LENGTH){
            handler.onLoginCredentialCheckFailed(RegistrationCreds.DEVICE_NAME_LENGTH_EXCEEDED)
        } else if (!deviceName.matches(deviceNameRegx.toRegex())){
            handler.onLoginCredentialCheckFailed(RegistrationCreds.INVALID_DEVICE_NAME)
        } else if (memberIdOrCode.isEmpty()){
            handler.onLoginCredentialCheckFailed(RegistrationCreds.BLANK_MEMBERSHIP_NUMBER)
        } else if (memberIdOrCode.length > MEMBERSHIP_NUMBER_MAX_LENGTH){
            handler.onLoginCredentialCheckFailed(RegistrationCreds.MEMBERSHIP_NUMBER_LENGTH_EXCEEDED)
        } else {
            handler.onLoginCredentialsCheckSuccess(mRegistrationCreds)
        }
    }

}
