/*
 * Callback for a phishing URL check: verdict with URL, or error.
 */
package com.talrador.mobilesecurity

interface PhishingCheckListener {
    fun onPhishincCheckComplete(isPhishingUrl: Boolean, url: String)
    fun onPhishingCheckError()
    fun onPhishingCheckError(errMsg: String)
}
