/*
 * Wraps the SafetyNet Verify Apps API in two static calls: one reads whether Verify Apps is on,
 * the other asks for it to be turned on. Each call gets a SafetyNetClient for the given activity
 * and starts an asynchronous task. When the task completes, the call logs the outcome and reports
 * it to the caller's listener: a boolean on success, or the error callback on failure. No state is
 * kept between calls, so they can be made in any order.
 */
package com.talrador.mobilesecurity

import android.app.Activity
import android.util.Log
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.safetynet.SafetyNetClient
import com.google.android.gms.tasks.OnCompleteListener
import kotlin.jvm.JvmStatic

class MSVerifyAppCheckHelper {
    companion object {
        private const val TAG ="MSVerifyAppCheckHelper"

        /**
         * API for checking Google Verify App security check is enabled or not
         * @param verifyAppCheckStatusListener VerifyAppCheckStatusListener
         */
        @JvmStatic
        fun isVerifyAppCheckEnabled(
            activity: Activity,
            verifyAppCheckStatusListener: VerifyAppCheckStatusListener
        ) {
            val client: SafetyNetClient = SafetyNet.getClient(activity)
            // The task is asynchronous, so the method returns before the listener is called.
            val task = client.isVerifyAppsEnabled()
            task.addOnCompleteListener(
                OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse> { task ->
                    if (task.isSuccessful) {
                        val result = task.result
                        if (result?.isVerifyAppsEnabled!!) {
                            Log.d(TAG, "SafetyNet Verify Apps check is enabled")
                        } else {
                            Log.d(TAG, "SafetyNet Verify Apps check is disabled")
                        }
                        // The listener receives the same flag that was just logged.
                        verifyAppCheckStatusListener.onVerifyAppCheckStatusComplete(task.result?.isVerifyAppsEnabled!!)
                    } else {
                        // On failure the listener gets no reason, only the error callback.
                        Log.d(TAG, "SafetyNet Verify Apps check status failed")
                        verifyAppCheckStatusListener.onVerifyAppCheckStatusError()
                    }
                })
        }

        /**
         * API to enable Google Verify App security check
         */
        @JvmStatic
        fun enableVerifyAppCheck(
            activity: Activity,
            verifyAppCheckEnableListener: VerifyAppCheckEnableListener
        ) {
            val client = SafetyNet.getClient(activity)
            // enableVerifyApps may prompt the user, so the result shows whether Verify Apps ended
            // up on.
            client.enableVerifyApps()
                .addOnCompleteListener(
                    OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse> { task ->
                    if (task.isSuccessful) {
                        val result = task.result
                        if (result?.isVerifyAppsEnabled!!) {
                            Log.d(
                                TAG,
                                "SafetyNet  Verify Apps check feature enabled successfully"
                            )
                        } else {
                            Log.d(
                                TAG,
                                "SafetyNet Verify Apps check feature not enabled"
                            )
                        }
                        // False means Verify Apps is still off after the request, for example when
                        // the user declines.
                        verifyAppCheckEnableListener.onEnableVerifyAppCheckComplete(task.result?.isVerifyAppsEnabled!!)
                    } else {
                        // Unlike the status check, this failure path writes no log line.
                        verifyAppCheckEnableListener.onEnableVerifyAppCheckError()
                    }
                })
        }
    }
}
