/*
 * Activity whose creation only calls the AppCompatActivity setup; it sets no layout or views.
 */
package com.talrador.mobilesecurity.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class IntroAC : AppCompatActivity() {
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
