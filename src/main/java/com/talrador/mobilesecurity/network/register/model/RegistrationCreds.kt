/*
 * Holds the form values for registration, plus the numeric codes for their validation failures.
 */
package com.talrador.mobilesecurity.network.register.model

class RegistrationCreds {
    var emailId = ""
    var memberIdOrCode = ""
    var deviceName = ""
    var lastName = ""
    var otp = ""


    /**
     * Named arguments let callers fill any subset; membershipId is stored in memberIdOrCode, and
     * unset fields stay empty.
     */
    constructor(emailId: String = "", deviceName: String = "", membershipId: String = "", otp: String = "", lastName: String = "") {
        this.emailId = emailId
        this.memberIdOrCode = membershipId
        this.deviceName = deviceName
        this.lastName = lastName
        this.otp = otp
    }

    /**
     * A two-string positional call resolves here rather than to the defaulted constructor, so the
     * second string becomes memberIdOrCode, not deviceName.
     */
    constructor(emailId: String, confirmationCode: String) {
        this.emailId = emailId
        this.memberIdOrCode = confirmationCode
    }

    /**
     * The tens digit picks the field, and each group's blank case ends in 1, e.g. 21 for the
     * device name.
     */
    companion object {
        const val BLANK_EMAIL = 1
        const val INVALID_EMAIL = 2
        const val EMAIL_LENGTH_EXCEEDED = 3
        const val BLANK_CONFIRMATION_CODE = 11
        const val INVALID_CONFIRMATION_CODE = 12
        const val CONFIRMATION_CODE_LENGTH_EXCEEDED = 13
        const val CONFIRMATION_CODE_LENGTH_TOO_SHORT = 14
        const val BLANK_DEVICE_NAME = 21
        const val INVALID_DEVICE_NAME = 22
        const val DEVICE_NAME_LENGTH_EXCEEDED = 23
        const val BLANK_MEMBERSHIP_NUMBER = 31
        const val MEMBERSHIP_NUMBER_LENGTH_EXCEEDED = 32
        const val BLANK_LAST_NAME = 41
        const val LAST_NAME_LENGTH_EXCEEDED = 43
        const val BLANK_PASSWORD = 51
    }
}
