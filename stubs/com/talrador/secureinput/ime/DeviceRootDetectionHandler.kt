/*
 * Stand-in for the secure keyboard's root-detection callbacks: the keyboard asks the app through
 * these whether the device is rooted and tells it how its root warning dialog was answered.
 */
package com.talrador.secureinput.ime

abstract class DeviceRootDetectionHandler {
    abstract fun isDeviceRooted(): Boolean

    abstract fun isDeviceRootIgnored(): Boolean

    abstract fun onRootDetectionDialogClickPositiveButton(deviceRootIgnored: Boolean)

    abstract fun onRootDetectionDialogClickNeutralButton()
}
