/*
 * Relays each ConnectivityManager onAvailable event to the listener without checking which network
 * became available.
 */
package com.talrador.mobilesecurity.android

import android.net.ConnectivityManager
import android.net.Network

class NetworkCallback(private val internetMonitorListener: InternetMonitorListener)
    : ConnectivityManager.NetworkCallback()
{

    override fun onAvailable(network: Network) {
        internetMonitorListener.onInternetConnected()
    }
}
