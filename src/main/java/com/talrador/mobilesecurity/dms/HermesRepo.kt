/*
 * Sends subscribe, unsubscribe and notification-count requests for data-monitoring notifications
 * to a Hermes server through Retrofit. Each public method builds a fresh string map from
 * getHermesDataMap, adds device and member fields, and hands that same map both to an
 * AuthInterceptor and to the request itself. The request runs in a new coroutine on
 * Dispatchers.IO, so every method returns before the network call finishes. Callbacks run on
 * Dispatchers.Main only after the call returns without throwing; any exception is swallowed and
 * the callback is skipped.
 */
package com.talrador.mobilesecurity.dms

import android.content.Context
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.network.NetworkClient
import com.talrador.mobilesecurity.network.SBTrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HermesRepo {

    /**
     * Returns a new map on every call, so fields added for one request never leak into another;
     * only the three fixed keys are shared by all requests.
     */
    private fun getHermesDataMap() : HashMap<String, String> {
        val dataMap=HashMap<String,String>()
        dataMap["osType"] = "ANDROID"
        dataMap["notificationType"] = "DataMonitoring"
        dataMap["appId"] = "example-app-id"
        return dataMap
    }

    fun subscribe(context: Context, firebaseRegToken : String, postSubscribeTask: () -> Unit){
        val prefManager = PrefManager.getInstance(context)
        val sbTrustManager = SBTrustManager(context, "mobileCert")
        // regToken is added only here; the other requests identify the device by brand, memberId
        // and hwid alone.
        val dataMap = getHermesDataMap().apply {
            this["regToken"] = firebaseRegToken
            this["brand"] = prefManager.dynamicBrandId.toString()
            this["memberId"] = prefManager.memberId.toString()
            this["hwid"] = System.getInstance(context).newDeviceid
        }
        // The client is rebuilt on each call, with a socket factory and trust manager taken from
        // the same SBTrustManager, which is created with the mobileCert name.
        val hermesRetrofit = NetworkClient.getHermesRetrofit(
            sbTrustManager.getSslSocketFactory(),
            sbTrustManager,
            AuthInterceptor(dataMap)
        ).create(HermesServerService::class.java)

        // A standalone scope is created for each call, so the request is not tied to the caller's
        // lifecycle and subscribe returns at once.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                hermesRetrofit.subscribe(dataMap)
                withContext(Dispatchers.Main) {
                    postSubscribeTask()
                }
            } catch (ex: Exception) {
                // Request failures are ignored.
            }
        }
    }

    /**
     * Unlike the other methods, brand, memberId and hwid come from the caller rather than from
     * PrefManager or System.
     */
    fun unSubscribe(context: Context, brand : String, memberId : String, hwId : String, postUnSubscribeTask: () -> Unit){
        val prefManager = PrefManager.getInstance(context)
        val fireBaseRegToken = prefManager.firebaseRegToken
        // When no Firebase token is stored, nothing is sent and the callback never runs; the token
        // itself is not placed in the map.
        if (fireBaseRegToken != null) {
            val sbTrustManager = SBTrustManager(context, "mobileCert")
            val dataMap = getHermesDataMap().apply {
                this["brand"] = brand
                this["memberId"] = memberId
                this["hwid"] = hwId
            }
            val hermesRetrofit = NetworkClient.getHermesRetrofit(
                sbTrustManager.getSslSocketFactory(),
                sbTrustManager,
                AuthInterceptor(dataMap)
            ).create(HermesServerService::class.java)
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    hermesRetrofit.unsubscribe(dataMap)
                    withContext(Dispatchers.Main) {
                        postUnSubscribeTask()
                    }
                } catch (ex: Exception) {
                    // Request failures are ignored.
                }
            }
        }
    }

    fun getNotificationCount(context: Context, postGetNotificationCountTask : (Int) -> Unit) {
        val prefManager = PrefManager.getInstance(context)
        val sbTrustManager = SBTrustManager(context, "mobileCert")
        val dataMap = getHermesDataMap().apply {
            this["brand"] = prefManager.dynamicBrandId.toString()
            this["memberId"] = prefManager.memberId.toString()
            this["hwid"] = System.getInstance(context).newDeviceid
        }
        val hermesRetrofit = NetworkClient.getHermesRetrofit(
            sbTrustManager.getSslSocketFactory(),
            sbTrustManager,
            AuthInterceptor(dataMap)
        ).create(HermesServerService::class.java)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = hermesRetrofit.getNotificationCount(dataMap)
                withContext(Dispatchers.Main) {
                    // A response outside the 2xx range skips the callback without raising an
                    // error.
                    if (response.isSuccessful) {
                        val notificationCount=response.body()
                        // If the body or its count is null, !! throws a NullPointerException,
                        // which the catch below absorbs, so the callback is skipped.
                        postGetNotificationCountTask(notificationCount?.count!!)
                    }
                }
            } catch (ex: Exception) {
                // Request failures are ignored.
            }
        }
    }

    fun setNotificationCount(context: Context, count : Int, postSetNotificationCountTask : () -> Unit){
        val prefManager = PrefManager.getInstance(context)
        val sbTrustManager = SBTrustManager(context, "mobileCert")
        val dataMap = getHermesDataMap().apply {
            this["brand"] = prefManager.dynamicBrandId.toString()
            this["memberId"] = prefManager.memberId.toString()
            this["hwid"] = System.getInstance(context).newDeviceid
            // count is sent as decimal text, so 5 becomes "5".
            this["count"] = count.toString()
        }
        val hermesRetrofit = NetworkClient.getHermesRetrofit(
            sbTrustManager.getSslSocketFactory(),
            sbTrustManager,
            AuthInterceptor(dataMap)
        ).create(HermesServerService::class.java)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                hermesRetrofit.setNotificationCount(dataMap)
                // The callback runs only once the request returns without throwing.
                withContext(Dispatchers.Main) {
                        postSetNotificationCountTask()
                }
            } catch (ex: Exception) {
                // Request failures are ignored.
            }
        }
    }
}
