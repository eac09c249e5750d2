/*
 * Callbacks through which checkDeviceTampered reports a tamper verdict, an error with or without a
 * status code, or a needed services update.
 */
package com.talrador.mobilesecurity.core

interface DeviceTamperedListener {
    fun onDeviceTamperedDetectionComplete(isTempered: Boolean)
    fun onDeviceTamperedDetectionError(errorMessage: String)
    fun onDeviceTamperedDetectionError(error: Int, errorMessage: String)
    fun onPlayServiceUpdateNeeded(errorCode: Int)
}
