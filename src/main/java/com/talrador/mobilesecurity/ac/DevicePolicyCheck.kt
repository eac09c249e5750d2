/*
 * Builds a three-line status report from simulated settings read through PrefUtils, with one line
 * per check in a fixed order: passcode, user account, custom keyboard. Each private check creates
 * a fresh PrefUtils, so every call to verifyDevice makes three separate provider queries.
 */
package com.talrador.mobilesecurity.ac

import android.app.Activity

class DevicePolicyCheck(val context: Activity) {

    fun verifyDevice(): String {

        var policyFailReason = ""

        if (isDevicePasscodeNotSet()){
            policyFailReason += "Passcode disabled: YES"
        }
        else{
            policyFailReason += "Passcode disabled: NO"
        }

        // The first block always writes text, so each later block starts with a newline; for
        // example YES, NO, NO gives "Passcode disabled: YES\nUser account disabled: NO\nCustom
        // keyboard in use: NO".
        policyFailReason += if (isUserAccountLocked()){
            (if (policyFailReason.isNotEmpty()) "\n" else "") +
            "User account disabled: YES"
        }
        else{
            (if (policyFailReason.isNotEmpty()) "\n" else "") +
            "User account disabled: NO"
        }

        policyFailReason += if (isCustomKeyboardInUse()){
            (if (policyFailReason.isNotEmpty()) "\n" else "") +
            "Custom keyboard in use: YES"
        }
        else{
            (if (policyFailReason.isNotEmpty()) "\n" else "") +
            "Custom keyboard in use: NO"
        }

        return policyFailReason
    }

    private fun isDevicePasscodeNotSet(): Boolean {

        return PrefUtils.newInstance(context).isDevicePasscodeNotSetSimulated()
    }

    private fun isUserAccountLocked(): Boolean {

        return PrefUtils.newInstance(context).isUserAccountLockedSimulated()
    }

    private fun isCustomKeyboardInUse(): Boolean {

        return PrefUtils.newInstance(context).isCustomKeyboardUseSimulated()
    }

    companion object {

        fun newInstance(context: Activity) = DevicePolicyCheck(context)

        const val TAG = "DevicePolicyCheckLog"

        const val DEVICE_CHECK_PASS = 0
        const val DEVICE_ROOT_CHECK_FAIL = 1
        const val DEVICE_PASSCODE_CHECK_FAIL = 2
    }

}
