/*
 * Shows a licence agreement with accept and reject buttons, and back is blocked. Rejecting only
 * shows an alert and leaves the screen in place. Accepting records the acceptance in the app
 * config. If the device admin check is not yet marked done, it then opens SelectServicesAC,
 * carrying a registration flag when this screen was launched with one. Either way the activity
 * then finishes with no animation.
 */
package com.talrador.mobilesecurity.mdm

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button

import com.talrador.mobilesecurity.utils.DebugTracing
import com.TalraDor.common.Utils
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.MobileSecurityAppConfig
import com.talrador.mobilesecurity.core.MSAppCompatActivity

class EulaAC : MSAppCompatActivity(), View.OnClickListener
{
    var debugTracing = DebugTracing.getInstance()
    var appConfig = MobileSecurityAppConfig.getInstance()
    // Read from the launching intent's "registration" extra; only whether it is null matters
    // later.
    var registrationIntent: String? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        registrationIntent = intent.getStringExtra("registration")
        setContentView(R.layout.eula_ac)

        if (savedInstanceState == null) {
            debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onCreate: null")
        }
        else {
            debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onCreate: NOT null")
        }

    }

    // Same inversion as elsewhere: screenshot protection on means capture reported as not enabled.
    override fun isScreenCaptureEnabled(): Boolean
    {


        Log.d("SCREEN_PROTECTION", "Screen protection is turned " + if (PrefManager.getInstance(this).screenShotProtectionEnabled) "on" else "off")
        return !PrefManager.getInstance(this).screenShotProtectionEnabled

    }

    override fun finish()
    {
        super.finish()
        // No exit animation
        overridePendingTransition(0, 0)
    }

    override fun onStart()
    {
        super.onStart()

        debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onStart")

        // The cast throws ClassCastException if the view with this id is not a Button.
        val acceptButton = findViewById(R.id.acceptButton) as Button
        acceptButton.setOnClickListener(this)

        val rejectButton = findViewById(R.id.rejectButton) as Button
        rejectButton.setOnClickListener(this)
    }

    // No super call, so back presses are ignored.
    override fun onBackPressed() {
        // We don't allow user to press back
    }

    override fun onClick(v: View) {
        when (v.id)
        {
            R.id.acceptButton -> eulaAccepted()
            R.id.rejectButton -> eulaDeclined()
        }
    }

    override fun onResume() {
        super.onResume()

        debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onResume")
    }

    override fun onPause() {
        super.onPause()

        debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onPause")
    }

    override fun onStop() {
        super.onStop()

        debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onStop")
    }

    override fun onDestroy() {
        super.onDestroy()

        debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onDestroy")
    }

    override fun onRestart() {
        super.onRestart()

        debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onRestart")
    }

    private fun eulaDeclined()
    {
        // The EULA stays on screen because back is blocked and nothing here calls finish().

        // show the alert
        Utils.alertMessage(this, getString(R.string._OKText_), getString(R.string._DeclineSelected_), null)
    }

    // Acceptance is recorded before any navigation, so it is stored even if starting the next
    // activity fails.
    private fun eulaAccepted()
    {
        // eula has been accepted. Quit this activity and continue as required
        appConfig.eulaAccepted()

        // When the check is already marked done, the activity just finishes, revealing whatever is
        // below it in the task.
        if (!appConfig.isDeviceAdminManagerChecked) {
            val selectServicesIntent = Intent(this, SelectServicesAC::class.java)
            if (registrationIntent != null)
            {
                // Always passes the fixed value "success", whatever value the original extra had.
                selectServicesIntent.putExtra("registration", "success")
            }
            // Together with the finish() override, this switches to the next screen with no
            // transition animation.
            selectServicesIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(selectServicesIntent)
        }
        this.finish()

    }
}
