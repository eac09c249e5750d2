/*
 * Forwards a broadcast to the listener only when the context is non-null and System.getInstance
 * reports the network connected; any other broadcast is ignored.
 */
package com.talrador.mobilesecurity.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receiver that notifies the listener when the network is connected
 *
 */
class InternetMonitorReceiver(private val internetListener: InternetMonitorListener) :
    BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && System.getInstance(context).isNetworkConnected()) {
            internetListener.onInternetConnected()
        }
    }
}
