/*
 * Checks registration credentials in a fixed order: the member id or code first, then the device
 * name, then the member id's digits. It reports only the first failure to the handler, as a bare
 * number: 11 for a blank or over-long member id, 21 for any device name problem and 12 for a
 * non-numeric member id. On success the unchanged credentials go to
 * onLoginCredentialsCheckSuccess. The email is never examined.
 */
package com.talrador.mobilesecurity.register.validator

import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationValidatorHandler

internal class RegistrationStyle1Validator : BaseRegistrationValidator {

    companion object {
        private const val MEMBERSHIP_NUMBER_MAX_LENGTH = 30
        private const val DEVICE_NAME_MAX_LENGTH = 30
    }

    constructor(creds: RegistrationCreds) : super(creds) {
    }

    override fun validateCreds(handler: RegistrationValidatorHandler) {
        // The class is a union of letters in any script, digits, hyphen, underscore and
        // whitespace, and matches() needs the whole name to fit: "My Phone-2" passes, "Phone!"
        // fails.
        var nameRegx = "[[\\p{L}][0-9][-][_][\\s]]+"
        val deviceName = mRegistrationCreds.deviceName
        val memberIdOrCode = mRegistrationCreds.memberIdOrCode

        if (memberIdOrCode.isEmpty()){
            handler.onLoginCredentialCheckFailed(11)
        } else if (memberIdOrCode.length > MEMBERSHIP_NUMBER_MAX_LENGTH) {
            handler.onLoginCredentialCheckFailed(11)
        }else if (deviceName.isEmpty()){
            handler.onLoginCredentialCheckFailed(21)
        } else if (deviceName.length > DEVICE_NAME_MAX_LENGTH){
            handler.onLoginCredentialCheckFailed(21)
        } else if (!deviceName.matches(nameRegx.toRegex())){
            handler.onLoginCredentialCheckFailed(21)
        } else {
            val digitRegEx = "[0-9]+"
            // With a configured suffix of "X", "12345X" is cut to "12345" and passes, while "12a4"
            // has no suffix, is tested whole and fails with 12.
            if (!memberIdOrCode.endsWith(appConfig.membershipNumberSuffix)){
                if (!memberIdOrCode.matches(digitRegEx.toRegex())){
                    handler.onLoginCredentialCheckFailed(12)
                } else {
                    handler.onLoginCredentialsCheckSuccess(mRegistrationCreds)
                }
            } else if (memberIdOrCode.endsWith(appConfig.membershipNumberSuffix)) {
                // Only the part before the configured suffix has to be numeric
                val employeNumber = memberIdOrCode.substring(0, memberIdOrCode.length - appConfig.membershipNumberSuffix.length)
                if (!employeNumber.matches(digitRegEx.toRegex())){
                    handler.onLoginCredentialCheckFailed(12)
                } else {
                    handler.onLoginCredentialsCheckSuccess(mRegistrationCreds)
                }
            } else {
                if (!memberIdOrCode.matches(digitRegEx.toRegex())){
                    handler.onLoginCredentialCheckFailed(12)
                } else {
                    handler.onLoginCredentialsCheckSuccess(mRegistrationCreds)
                }
            }
        }
    }

}
