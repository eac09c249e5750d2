/*
 * Callback for the request to turn on Verify Apps.
 */
package com.talrador.mobilesecurity

interface VerifyAppCheckEnableListener {
    fun onEnableVerifyAppCheckComplete(isEnabled: Boolean)

    fun onEnableVerifyAppCheckError()
}
