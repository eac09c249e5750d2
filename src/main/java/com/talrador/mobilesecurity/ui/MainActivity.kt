package com.talrador.mobilesecurity.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.register.ui.RegistrationActivity

/**
 * The launcher: opens the Dashboard when a registration is stored (the member id that
 * MSBaseActivity.saveConfigData keeps), else the registration screen, and then finishes.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null member id and an empty one both count as not registered.
        val registered = !PrefManager.getInstance(applicationContext).memberId.isNullOrEmpty()
        val next = if (registered) Dashboard::class.java else RegistrationActivity::class.java
        startActivity(Intent(this, next))
        // Finishing here keeps this screen off the back stack, so Back from the next screen does
        // not return to it.
        finish()
    }
}
