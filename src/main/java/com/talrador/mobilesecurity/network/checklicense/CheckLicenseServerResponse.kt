/*
 * Wraps a license-check reply. Text starting with OK (case-sensitive) marks it valid, and any
 * other text yields a numeric error code. The boolean constructor keeps no text.
 */
package com.talrador.mobilesecurity.network.checklicense

class CheckLicenseServerResponse {
    private var mString: String? = null
    var isValid = false
        private set
    var errorCode = 0
        private set
    var isCertificateInvalid: Boolean = false
        private set

    constructor(httpResponse: String) {
        mString = httpResponse
        if (httpResponse.startsWith("OK")) {
            isValid = true
        } else {
            //The error code is the second element
            errorCode = httpResponse.replace(":", "").split(" ")[1].toInt()
        }
    }

    constructor(isCertificateValid: Boolean) {
        if (!isCertificateValid) {
            isValid = false
            isCertificateInvalid = false
        }
    }

    override fun toString(): String {
        return mString ?: "Invalid Certificate"
    }
}
