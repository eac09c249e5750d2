package com.talrador.mobilesecurity.android

/**
 * Interface used to notify that Positive button is clicked
 * on the Alert Dialog shown.
 * Clients can use this interface to perform custom logic once
 * the positive button is clicked on Alert Dialog
 */

interface DialogPositiveClickListener {
    /**
     * Called after the positive button on the alert is pressed.
     */
    fun onPositiveClick()
}
