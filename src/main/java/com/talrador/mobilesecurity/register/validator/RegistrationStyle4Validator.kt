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

    /**
     * Only presence and length are checked, with no format rules. Codes: 31/32 member id, 21/23
     * device name, 41/43 last name. The first failure in this order wins and the handler is called
     * once.
     */
    override fun validateCreds(handler: RegistrationValidatorHandler) {

        val deviceName = mRegistrationCreds.deviceName
        val lastName = mRegistrationCreds.lastName
        val memberIdOrCode = mRegistrationCreds.memberIdOrCode

        if (memberIdOrCode.isEmpty()){
            handler.onLoginCredentialCheckFailed(31)
        } else if (memberIdOrCode.length > MEMBERSHIP_NUMBER_MAX_LENGTH) {
            handler.onLoginCredentialCheckFailed(32)
        }else if (deviceName.isEmpty()){
            handler.onLoginCredentialCheckFailed(21)
        } else if (deviceName.length > DEVICE_NAME_MAX_LENGTH){
            handler.onLoginCredentialCheckFailed(23)
        } else if (lastName.isEmpty()){
            handler.onLoginCredentialCheckFailed(41)
        }else if (lastName.length > LAST_NAME_MAX_LENGTH){
            handler.onLoginCredentialCheckFailed(43)
        }else {
            handler.onLoginCredentialsCheckSuccess(mRegistrationCreds)
        }
    }
}
