/*
 * Turns the server's text reply to a hardware-ID update, or a failed certificate check, into
 * success, error-code and invalid-certificate values. A reply starting with "OK" counts as
 * success; any other reply carries its code in the second word.
 */
package com.talrador.mobilesecurity.network.updatehwid

class UpdateHWIDServerResponse {
    private var mErrorCode: Int = 0
    val errorCode: Int
        get() = mErrorCode
    val isSuccess: Boolean
        get() = mIsSuccess
    private var mIsSuccess: Boolean = false
    val isCertificateInvalid: Boolean
        get() = mIsCertificateInvalid
    private var mIsCertificateInvalid: Boolean = false

    private var mString: String? = null

    constructor(httpResponse: String) {
        mString = httpResponse
        if (httpResponse.startsWith("OK")) {
            mIsSuccess = true
        } else {
            // Colons are removed before splitting on spaces, so "ERR: 12" becomes ["ERR", "12"]
            // and gives code 12.
            val splittedResponse = httpResponse.replace(":", "").split(" ")
            mErrorCode = Integer.parseInt(splittedResponse[1])
        }
    }

    constructor(isCertificateValid: Boolean) {
        if (!isCertificateValid) {
            mIsSuccess = false
            mIsCertificateInvalid = true
        }
    }

    override fun toString(): String {
        return mString ?: "Invalid Certificate"
    }
}
