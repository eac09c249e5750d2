package com.talrador.mobilesecurity.mdm

import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.TalraDor.common.ServerConfigCheckResultInterface
import com.TalraDor.common.ServerConfigChecker
import com.talrador.mobilesecurity.config.MobileSecurityAppConfig

/**
 * The MDM service. Each start reads the server config (get_config) and applies the lock or wipe
 * it carries through DevicePolicyManager, while DeviceAdminManager is an active device admin.
 * It runs until stopped (SelectServicesAC's Stop Services).
 */
class MyService : Service(), ServerConfigCheckResultInterface {

    /**
     * Not bindable; the service is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every start sends a fresh get_config request.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // No Activity: the result comes back on the checker's worker thread.
        ServerConfigChecker(this, this, null).getConfigFromServer(null)
        // A killed process does not recreate the service; the next startService sends the request
        // again.
        return START_NOT_STICKY
    }

    override fun onServerConfigResult(parentalControl: String?, firstName: String?, originalUrl: String?,
                                      lock: Boolean, wipe: Boolean, password: String?, allItems: Map<String, String>?) {
        // Without an active device admin, wipeData and lockNow would throw a SecurityException.
        if (!MobileSecurityAppConfig.getInstance().isDeviceAdminManagerChecked) {
            Log.d("MOBILESAFE_ADMIN", "DeviceAdminManager is not active: lock=$lock wipe=$wipe not applied")
            return
        }
        val devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Wipe wins when the reply carries both flags.
        if (wipe) {
            devicePolicyManager.wipeData(0)
        } else if (lock) {
            devicePolicyManager.lockNow()
        }
    }

    override fun onServerConfigCheckCertificateInvalid() {
        Log.d("MOBILESAFE_ADMIN", "get_config certificate invalid")
    }
}
