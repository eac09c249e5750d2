/*
 * Stand-in for the secure keyboard's setup screen (part of the keyboard app, not of this
 * project): a plain screen saying what the real one does.
 */
package com.android.inputmethod.latin.setup

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class SetupActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "Secure keyboard setup: enable the keyboard in the system's input settings."
        })
    }
}
