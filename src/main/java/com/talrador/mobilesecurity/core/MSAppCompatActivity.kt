/*
 * AppCompat counterpart of MSActivity with the same rule: the window is secure unless
 * isScreenCaptureEnabled is overridden to return true.
 */
package com.talrador.mobilesecurity.core

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

open class MSAppCompatActivity : AppCompatActivity() {

    /**
     * The default of false keeps capture blocked.
     */
    open fun isScreenCaptureEnabled(): Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (isScreenCaptureEnabled()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            // Passing FLAG_SECURE as both value and mask turns on only that flag and leaves the
            // other window flags unchanged.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
    }
}
