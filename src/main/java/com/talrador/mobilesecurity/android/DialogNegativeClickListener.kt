package com.talrador.mobilesecurity.android

/**
 * Interface used to notify that Negative button is clicked
 * on the Alert Dialog shown.
 * Clients can use this interface to perform custom logic once
 * the negative button is clicked on Alert Dialog
 */

interface DialogNegativeClickListener {
    /**
     * Called after the negative button on the alert is pressed.
     */
    fun onNegativeClick()
}
