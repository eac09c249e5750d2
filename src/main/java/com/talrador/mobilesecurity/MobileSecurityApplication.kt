/*
 * Sets up the application by first running the base setup and then installing a root detection
 * handler into the shared IME config. The handler answers the root check with AndroidSystem. It
 * reads and stores the user's choice to ignore a rooted device through PrefManager. The neutral
 * dialog button sends the user to the Dashboard.
 */
package com.talrador.mobilesecurity

import android.content.Intent
import com.TalraDor.common.AndroidSystem
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.ui.Dashboard
import com.talrador.secureinput.ime.DeviceRootDetectionHandler
import com.talrador.secureinput.ime.IMEMobileAppConfig

class MobileSecurityApplication : MobileSecurityBaseApplication() {
    override fun onCreate() {
        super.onCreate()

        //Set IME


        val config = IMEMobileAppConfig.getInstance()

        // This is set in onCreate, so the handler is in place before any activity starts.
        config.deviceRootDetectionHandler = object : DeviceRootDetectionHandler() {

            override fun isDeviceRooted(): Boolean {
                return AndroidSystem.isRooted()
            }

            override fun isDeviceRootIgnored(): Boolean {
                // This reads the flag saved by the positive button below, so the choice persists
                // across launches.
                return PrefManager.getInstance(applicationContext).deviceRootedIgnored
            }

            override fun onRootDetectionDialogClickPositiveButton(deviceRootIgnored: Boolean) {
                PrefManager.getInstance(applicationContext).deviceRootedIgnored = deviceRootIgnored
            }

            override fun onRootDetectionDialogClickNeutralButton() {
                val intent = Intent(applicationContext, Dashboard::class.java)
                // NEW_TASK is needed because the activity is started from the application context.
                // CLEAR_TOP removes any activities above an existing Dashboard.
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                or Intent.FLAG_ACTIVITY_NEW_TASK
                )
                startActivity(intent)
            }
        }
    }
}
