/*
 * Turns the configuration fetched after registration into the next screen. On success it stores
 * the map in both the activity and the application, may subscribe the push token to HermesRepo,
 * and then picks a launch method on RegistrationActivity from AppConfig flags. A failed fetch and
 * a network failure are forwarded to the activity's current registerView.
 */
package com.talrador.mobilesecurity.register.ui

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.talrador.mobilesecurity.MobileSecurityBaseApplication
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.dms.HermesRepo
import com.talrador.mobilesecurity.getconfig.GetConfigContract
import java.util.HashMap

class RegistrationConfigView(private val activity: RegistrationActivity) : GetConfigContract.View {

    override fun onConfigReceived(configDataMap: HashMap<String, String>) {
        activity.saveConfigData(configDataMap)
        val app = activity.application as MobileSecurityBaseApplication
        app.configDataMap = configDataMap
        // The token request runs asynchronously and does not delay the navigation below. The
        // subscription happens only when the task succeeds and returns a non-null token.
        if (AppConfig.getInstance().showDMSNotification) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener(
                OnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Log.d("Acme.FCM", "Token - ${task.result}")
                        task.result?.let {
                            HermesRepo.subscribe(activity, it) {
                                Log.d("Acme.FCM", "Subscribed to Hermes")
                            }
                        }
                    }
                })
        }

        // The device-admin flag takes precedence over the dashboard flag, and the secure browser
        // is the fallback when neither is set.
        if (AppConfig.getInstance().hasDeviceAdmin) {
            activity.launchDeviceManager()

        } else {
            if (AppConfig.getInstance().dashBoardEnabled) {
                activity.launchDashboard()
            } else {
                activity.launchSecureBrowser()
            }
        }
    }

    override fun onConfigFailed(errorCode: Int) {
        // Reported as a registration failure, so the visible registration screen shows the config
        // error code.
        activity.registerView?.onRegistrationFailed(errorCode)
    }

    override fun onConfigFailed(errorCode: Int, data: String) {

    }

    override fun onCheckLicenseFailed() {
    }

    override fun onCertificateInvalid() {
    }

    /**
     * A network failure and a failed config fetch reach the user; the other config failures are
     * ignored here.
     */
    override fun onNetworkconnectionFailed() {
        activity.registerView?.onNetworkconnectionFailed()
    }


    override fun setPresenter(presenter: GetConfigContract.Presenter) {
    }

}
