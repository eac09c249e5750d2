package com.talrador.mobilesecurity.register.validator

import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationValidatorHandler

import java.util.regex.Pattern

/**
 * Style 8: email and a code used as a password. Codes: email 1 empty, 3 too long, 2 malformed;
 * 51 the code is empty (shown as the empty-code message). Any non-empty code passes.
 */
internal class RegistrationStyle8Validator(creds: RegistrationCreds) : BaseRegistrationValidator(creds) {

    companion object {
        private const val EMAIL_ADDRESS_MAX_LENGTH = 150
        private const val EMAIL_REGX = "^[\\w!#\$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#\$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}\$"
    }

    override fun validateCreds(handler: RegistrationValidatorHandler) {
        val email = mRegistrationCreds.emailId
        when {
            email.isEmpty() -> handler.onLoginCredentialCheckFailed(RegistrationCreds.BLANK_EMAIL)
            // An address over 150 characters reports 3 before the pattern is tried.
            email.length > EMAIL_ADDRESS_MAX_LENGTH -> handler.onLoginCredentialCheckFailed(RegistrationCreds.EMAIL_LENGTH_EXCEEDED)
            !Pattern.compile(EMAIL_REGX).matcher(email).matches() -> handler.onLoginCredentialCheckFailed(RegistrationCreds.INVALID_EMAIL)
            // The code is only tested for emptiness, so a single space counts as present and
            // passes. The email is checked first, so a bad email hides a missing code.
            mRegistrationCreds.memberIdOrCode.isEmpty() -> handler.onLoginCredentialCheckFailed(RegistrationCreds.BLANK_PASSWORD)
            else -> handler.onLoginCredentialsCheckSuccess(mRegistrationCreds)
        }
    }
}
