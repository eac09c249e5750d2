/*
 * Checks the member id or code, then the device name, then the last name, each only for blank and
 * for maximum length (30, 30 and 50 characters). It reports the first failure as its
 * RegistrationCreds constant. No pattern is applied, so a device name such as "Phone!" passes here
 * though the style-1 and style-3 regex would reject it, and the email is not examined. When all
 * checks pass, the credentials go unchanged to onLoginCredentialsCheckSuccess.
 */
package com.talrador.mobilesecurity.register.validator

import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationValidatorHandler

internal class RegistrationStyle4Validator : BaseRegistrationValidator {

    companion object {
        private const val MEMBERSHIP_NUMBER_MAX_LENGTH = 30
        private const val DEVICE_NAME_MAX_LENGTH = 30
        private const val LAST_NAME_MAX_LENGTH = 50
    }

    constructor(creds: RegistrationCreds) : super(creds) {
    }

    override fun validateCreds(handler: RegistrationValidatorHandler) {

        val deviceName = mRegistrationCreds.deviceName
        val lastName = mRegistrationCreds.lastName
        val memberIdOrCode = mRegistrationCreds.memberIdOrCode

        if (memberIdOrCode.isEmpty()){
            handler.onLoginCredentialCheckFailed(RegistrationCreds.BLANK_MEMBERSHIP_NUMBER)
        } else if (memberIdOrCode.length > MEMBERSHIP_NUMBER_MAX_LENGTH) {
            handler.onLoginCredentialCheckFailed(RegistrationCreds.MEMBERSHIP_NUMBER_LENGTH_EXCEEDED)
        }else if (deviceName.isEmpty()){
            handler.onLoginCredentialCheckFailed(RegistrationCreds.BLANK_DEVICE_NAME)
        } else if (deviceName.length > DEVICE_NAME_MAX_LENGTH){
            handler.onLoginCredentialCheckFailed(RegistrationCreds.DEVICE_NAME_LENGTH_EXCEEDED)
        } else if (lastName.isEmpty()){
            handler.onLoginCredentialCheckFailed(RegistrationCreds.BLANK_LAST_NAME)
        }else if (lastName.length > LAST_NAME_MAX_LENGTH){
            handler.onLoginCredentialCheckFailed(RegistrationCreds.LAST_NAME_LENGTH_EXCEEDED)
        }else {
            handler.onLoginCredentialsCheckSuccess(mRegistrationCreds)
        }
    }
}
