/*
 * Callback for reading whether Verify Apps is on.
 */
package com.talrador.mobilesecurity

interface VerifyAppCheckStatusListener {
    fun onVerifyAppCheckStatusComplete(isEnabled: Boolean)

    fun onVerifyAppCheckStatusError()
}
