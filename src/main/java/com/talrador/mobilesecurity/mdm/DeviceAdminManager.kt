package com.talrador.mobilesecurity.mdm

import android.app.admin.DeviceAdminReceiver

/**
 * This app's device administrator (policies in res/xml/device_admin.xml). SelectServicesAC asks
 * the user to activate it; MyService locks or wipes the device through it.
 */
class DeviceAdminManager : DeviceAdminReceiver()
