/*
 * Validates the email and device name with named RegistrationCreds failure constants, then the
 * member id or code with bare codes: 11 for blank and 12 for a failed pattern. It stops at the
 * first failure. The member id has no length limit, so its pattern alone bounds its shape. If
 * everything passes, the credentials go to onLoginCredentialsCheckSuccess.
 */
package com.talrador.mobilesecurity.register.validator

import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationValidatorHandler

import java.util.regex.Pattern

internal class RegistrationStyle7Validator : BaseRegistrationValidator {

    companion object {
        private const val DEVICE_NAME_MAX_LENGTH = 30
        private const val EMAIL_ADDRESS_MAX_LENGTH = 150
        private const val EMAIL_REGX = "^[\\w!#\$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#\$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}\$"
        /**
         * Digits, then an optional single dot and an optional single zero: "123", "123." and
         * "123.0" pass, while "123.00" and "12a" fail.
         */
        private const val MEMBERSHIP_NUMBER_REGX = "^[0-9]+\\.?0?\$"
    }

    constructor(creds: RegistrationCreds) : super(creds) {
    }

    override fun validateCreds(handler: RegistrationValidatorHandler) {
        val deviceName = mRegistrationCreds.deviceName
        val email = mRegistrationCreds.emailId
        val memberIdOrCode = mRegistrationCreds.memberIdOrCode
        // Compiled anew on every call, and the same email pattern as the style-3 validator.
        val pattern: Pattern = Pattern.compile(EMAIL_REGX)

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
        } else {
            if (memberIdOrCode.isEmpty()){
                handler.onLoginCredentialCheckFailed(11)
            } else if (!memberIdOrCode.matches(MEMBERSHIP_NUMBER_REGX.toRegex())) {
                handler.onLoginCredentialCheckFailed(12)
            } else {
                handler.onLoginCredentialsCheckSuccess(mRegistrationCreds)
            }
        }
    }
}
