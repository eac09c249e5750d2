/*
 * Starts MyService when a broadcast arrives and the app config reports that services are both
 * required and selected.
 */
package com.talrador.mobilesecurity.mdm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.talrador.mobilesecurity.config.MobileSecurityAppConfig

class BootReceiver : BroadcastReceiver() {
    val appConfig: MobileSecurityAppConfig = MobileSecurityAppConfig.getInstance()

    override fun onReceive(context: Context, intent: Intent) {
        // Both flags must be true; the intent itself is never examined.
        if (appConfig.servicesRequired() && appConfig.areServicesSelected()) {
            Log.d("ROWAN", "launchType: boot")
            context.startService(Intent(context, MyService::class.java))
        }
    }
}
