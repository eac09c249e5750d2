/*
 * Parses a registration reply: the word before the first colon decides success. For an error, the
 * integer after that word becomes the error code, and any text from the first < onward is kept as
 * xmlData.
 */
package com.talrador.mobilesecurity.network.register

import java.util.Scanner

class RegistrationResponse {
    var isSuccess = false
        private set
    private var mString: String? = null

    constructor(httpResponse: String) {
        mString = httpResponse
        // "ERROR 24:<x/>" gives token "ERROR 24", status ERROR, code 24 and xmlData "<x/>"; an
        // empty reply throws here.
        val token = httpResponse.split(":")
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()[0] //First element, OK or error
        val lineScanner = Scanner(token)
        val status = lineScanner.next()
        if (status.equals("ok", ignoreCase = true)) {
            isSuccess = true
        } else if (status.equals("error", ignoreCase = true)) {
            // A non-numeric or missing code throws; a status other than ok or error leaves
            // isSuccess false and the code 0.
            mErrorCode = lineScanner.nextInt()
            val iBegin = httpResponse.indexOf("<")
            if (iBegin != -1) xmlData = httpResponse.substring(iBegin)
        }
        lineScanner.close()
    }

    private var mErrorCode = 0
    fun errorCode(): Int {
        return mErrorCode
    }

    var xmlData: String? = null
        private set

    var isCertificateInvalid: Boolean = false
        private set

    constructor(isCertificateValid: Boolean){
        if(!isCertificateValid) {
            isSuccess = false
            isCertificateInvalid = true
        }

    }

    override fun toString(): String {
        return mString ?: "Invalid Certificate"
    }

    companion object {
        //Custom error codes
        const val ALREADY_REGISTERED = 24
        const val UNAUTHORIZED_MEMBER = 20
        const val DUPLICATED_PHONE_LABEL = 22
        const val LICENSE_PAC_FAILED = 34
        const val CANCELLED_MEMBER = 25
        const val INVALID_OTP = 40
        const val EXPIRED_OTP = 41
    }
}
