/*
 * Checks registration credentials in a fixed order: email, then the confirmation code held in
 * memberIdOrCode, then device name. It reports to the handler either the error constant from
 * RegistrationCreds for the first check that fails, or success with the whole credentials object.
 */
package com.talrador.mobilesecurity.register.validator

import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationValidatorHandler
import java.util.regex.Pattern

/**
 * Check for user credentials
 * Validates: Email, confirmation code and device name
 * */
class RegistrationStyle9Validator(registrationCreds: RegistrationCreds) : BaseRegistrationValidator(registrationCreds) {

    companion object {
        private val EMAIL_REGX =
                "^[\\w!#\$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#\$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}\$"
        private const val EMAIL_ADDRESS_MAX_LENGTH = 150
        private const val CONFIRMATION_CODE_MIN_LENGTH = 6
        private const val DEVICE_NAME_MAX_LENGTH = 30
    }

    /**
     * The when takes only its first true branch, so each call makes exactly one handler callback;
     * a blank email together with a short code reports only BLANK_EMAIL.
     */
    override fun validateCreds(handler: RegistrationValidatorHandler) {
        val emailId = mRegistrationCreds.emailId
        val memberId = mRegistrationCreds.memberIdOrCode
        val nameOfDevice = mRegistrationCreds.deviceName
        val emailPattern = Pattern.compile(EMAIL_REGX)

        when {
            emailId.isEmpty() -> {
                handler.onLoginCredentialCheckFailed(RegistrationCreds.BLANK_EMAIL)
            }
            emailId.length > EMAIL_ADDRESS_MAX_LENGTH -> {
                handler.onLoginCredentialCheckFailed(RegistrationCreds.EMAIL_LENGTH_EXCEEDED)
            }
            !emailPattern.matcher(emailId).matches() -> {
                handler.onLoginCredentialCheckFailed(RegistrationCreds.INVALID_EMAIL)
            }
            memberId.isEmpty() -> {
                handler.onLoginCredentialCheckFailed(RegistrationCreds.BLANK_CONFIRMATION_CODE)
            }
            // A code of "12345" fails here; six or more characters pass, with no check on which
            // characters they are.
            memberId.length < CONFIRMATION_CODE_MIN_LENGTH -> {
                handler.onLoginCredentialCheckFailed(RegistrationCreds.CONFIRMATION_CODE_LENGTH_TOO_SHORT)
            }
            // validate the name of device
            nameOfDevice.isEmpty() -> {
                handler.onLoginCredentialCheckFailed(RegistrationCreds.BLANK_DEVICE_NAME)
            }
            nameOfDevice.length > DEVICE_NAME_MAX_LENGTH -> {
                handler.onLoginCredentialCheckFailed(RegistrationCreds.DEVICE_NAME_LENGTH_EXCEEDED)
            }
            // This is a whole-string match on letters of any script, digits, hyphen, underscore
            // and whitespace, so "My Phone-2" passes and "Phone!" fails.
            !Regex("[[\\p{L}][0-9][-][_][\\s]]+").matches(nameOfDevice) -> {
                handler.onLoginCredentialCheckFailed(RegistrationCreds.INVALID_DEVICE_NAME)
            }

            else -> {
                handler.onLoginCredentialsCheckSuccess(mRegistrationCreds)
            }
        }
    }
}
