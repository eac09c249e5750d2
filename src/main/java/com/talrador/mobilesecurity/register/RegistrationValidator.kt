/*
 * Checks registration credentials and reports the outcome to the given handler.
 */
package com.talrador.mobilesecurity.register

interface RegistrationValidator {
    fun validateCreds(handler: RegistrationValidatorHandler)
}
