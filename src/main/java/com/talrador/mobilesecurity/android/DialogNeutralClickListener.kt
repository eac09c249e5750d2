package com.talrador.mobilesecurity.android

/**
 * Interface used to notify that Neutral button is clicked
 * on the Alert Dialog shown.
 * Clients can use this interface to perform custom logic once
 * the neutral button is clicked on Alert Dialog
 */

interface DialogNeutralClickListener {
    /**
     * Called after the neutral button on the alert is pressed.
     */
    fun onNeutralClick()
}
