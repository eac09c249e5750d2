package com.talrador.mobilesecurity.android

/**
 * interface to be implemented by the activity to monitor internet changes from Background
 *
 */
interface InternetMonitorListener {
    /**
     * Called from a receiver or callback thread, not always the main thread.
     */
    fun onInternetConnected()
}
