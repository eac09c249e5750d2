/*
 * Checks style-2 registration input, email first and then the confirmation code, in a fixed order,
 * and reports exactly one outcome to the handler: the first failing check's code, or success with
 * the creds passed on unchanged.
 */
package com.talrador.mobilesecurity.register.validator

import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationValidatorHandler

import java.util.regex.Pattern

/**
 * Style 2: email and confirmation code. Codes: email 1 empty, 3 too long, 2 malformed; code 11
 * empty, 14 shorter than 6, 13 longer than 30. The first failure is reported.
 */
internal class RegistrationStyle2Validator(creds: RegistrationCreds) : BaseRegistrationValidator(creds) {

    companion object {
        private const val EMAIL_ADDRESS_MAX_LENGTH = 150
        private const val CONFIRMATION_CODE_MIN_LENGTH = 6
        private const val CONFIRMATION_CODE_MAX_LENGTH = 30
        private const val EMAIL_REGX = "^[\\w!#\$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#\$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}\$"
    }

    override fun validateCreds(handler: RegistrationValidatorHandler) {
        val email = mRegistrationCreds.emailId
        val code = mRegistrationCreds.memberIdOrCode
        when {
            email.isEmpty() -> handler.onLoginCredentialCheckFailed(RegistrationCreds.BLANK_EMAIL)
            email.length > EMAIL_ADDRESS_MAX_LENGTH -> handler.onLoginCredentialCheckFailed(RegistrationCreds.EMAIL_LENGTH_EXCEEDED)
            // Length is checked before the pattern, so the regex never sees more than 150
            // characters; the pattern is compiled on every call.
            !Pattern.compile(EMAIL_REGX).matcher(email).matches() -> handler.onLoginCredentialCheckFailed(RegistrationCreds.INVALID_EMAIL)
            code.isEmpty() -> handler.onLoginCredentialCheckFailed(RegistrationCreds.BLANK_CONFIRMATION_CODE)
            // Both bounds are inclusive: codes of 6 and 30 characters pass, 5 fails here and 31 on
            // the next line.
            code.length < CONFIRMATION_CODE_MIN_LENGTH -> handler.onLoginCredentialCheckFailed(RegistrationCreds.CONFIRMATION_CODE_LENGTH_TOO_SHORT)
            code.length > CONFIRMATION_CODE_MAX_LENGTH -> handler.onLoginCredentialCheckFailed(RegistrationCreds.CONFIRMATION_CODE_LENGTH_EXCEEDED)
            else -> handler.onLoginCredentialsCheckSuccess(mRegistrationCreds)
        }
    }
}
