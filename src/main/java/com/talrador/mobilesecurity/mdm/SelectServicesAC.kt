/*
 * Runs the screen where the user switches the app's services on or off or uninstalls the app. With
 * the services box ticked, Start goes through device-admin activation (skipped when AppConfig
 * already reports it checked) and then DevicePasswordAC, chained by request codes handled in
 * onActivityResult. A saved password starts MyService and hands over to Dashboard. With the box
 * unticked, or when admin activation is declined, a confirmation dialog can stop MyService and
 * close the screen. Uninstall drops the device-admin role before asking the system to delete the
 * package.
 */
package com.talrador.mobilesecurity.mdm

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox

import com.talrador.mobilesecurity.utils.DebugTracing
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.MobileSecurityAppConfig
import com.talrador.mobilesecurity.core.MSAppCompatActivity
import com.talrador.mobilesecurity.ui.Dashboard

class SelectServicesAC : MSAppCompatActivity(), View.OnClickListener {
    /**
     * Holds the "registration" string extra from the launching intent; only whether it is null
     * matters, deciding if Dashboard receives registration=success.
     */
    var registrationIntent: String? = null

    var debugTracing = DebugTracing.getInstance()

    var appConfig = MobileSecurityAppConfig.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registrationIntent = intent.getStringExtra("registration")

        setContentView(R.layout.select_services_ac)

        if(savedInstanceState == null) {
            debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onCreate: null");
        } else {
            debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onCreate: NOT null");
        }
    }

    /**
     * Screen capture is allowed only when the screenshot-protection preference is off, e.g.
     * preference true returns false; the preference is read once for the log and again for the
     * result.
     */
    override fun isScreenCaptureEnabled(): Boolean {
        Log.d("SCREEN_PROTECTION",
                "Screen protection is turned ${if (PrefManager.getInstance(this).screenShotProtectionEnabled) "on" else "off"}")
        return !PrefManager.getInstance(this).screenShotProtectionEnabled
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the exit runs without animation, matching the
        // FLAG_ACTIVITY_NO_ANIMATION used on the screens this activity opens.
        overridePendingTransition(0,0)
    }

    override fun onStart() {
        super.onStart()
        debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onStart")

        val checkbox:CheckBox = findViewById(R.id.servicesCheckbox)
        // Resynced on every start, so the box shows the stored selection again after returning
        // from the admin or password screens or from the background.
        checkbox.isChecked = appConfig.areServicesSelected()

        val startButton:Button = findViewById(R.id.startButton)
        startButton.setOnClickListener(this)

        val uninstallButton:Button = findViewById(R.id.uninstallButton)
        uninstallButton.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.startButton) {
            val checkbox:CheckBox = findViewById(R.id.servicesCheckbox)
            if(checkbox.isChecked) {
                // When AppConfig already reports the admin as checked, the system admin prompt is
                // skipped and the flow goes straight to the password step.
                if(this.appConfig.isDeviceAdminManagerChecked()) {
                    Log.d("MOBILESAFE_ADMIN", "DeviceAdminManager is enabled device password is invoked")
                    val intent: Intent = Intent(this, DevicePasswordAC::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivityForResult(intent, DEVICE_PASSWORD_RESULT)
                } else {
                    Log.d("MOBILESAFE_ADMIN", "DeviceAdminManager is disabled device manager invoked")
                    val adminReceiver:ComponentName  = ComponentName(this, DeviceAdminManager::class.java)
                    // The system's add-device-admin screen needs the receiver component in
                    // EXTRA_DEVICE_ADMIN; its outcome comes back as DEVICE_ADMIN_RESULT.
                    val adminActivity:Intent  = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    adminActivity.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminReceiver)
                    startActivityForResult(adminActivity, DEVICE_ADMIN_RESULT)
                }
            } else {
                stopServicesConfirm()
            }
        } else if(v.id == R.id.uninstallButton) {

            val adminReceiver:ComponentName  = ComponentName(this, DeviceAdminManager::class.java)
            val context:Context = applicationContext
            val devicePolicyManager:DevicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // A package that is an active device admin cannot be uninstalled, so the admin role is
            // removed before the delete request.
            devicePolicyManager.removeActiveAdmin(adminReceiver);

            val appUri:Uri = Uri.parse("package:$packageName");
            // ACTION_DELETE with a package: URI opens the system uninstall prompt, where the user
            // can still cancel.
            startActivity(Intent(Intent.ACTION_DELETE, appUri))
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

    /**
     * Shared by both dialog buttons: only the positive button stops MyService and closes the
     * screen, while Cancel just lets the dialog dismiss.
     */
    var stopServicesConfirmClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, which ->
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Stop Services was clicked
            val intent: Intent = Intent(this@SelectServicesAC, MyService::class.java)
            stopService(intent)
            finish()
        }
    }

    private fun stopServicesConfirm() {
        // Ask the user to confirm stopping the services
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string._StopServicesConfirm_))
        builder.setPositiveButton(getString(R.string._StopText_), stopServicesConfirmClickListener)
        builder.setNegativeButton(getString(R.string._CancelText_), stopServicesConfirmClickListener)
        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        debugTracing.SBLog("lifecycle", this::class.java.toString() + ":onActivityResult ")
        Log.d("MOBILESAFE_ADMIN", "onActivityResult with $requestCode")

        // The admin result feeds the password step, and the password result decides whether the
        // service runs; any other request code is ignored.
        when(requestCode) {
            DEVICE_ADMIN_RESULT -> {
                Log.d("MOBILESAFE_ADMIN", "DeviceAdminManager results received")

                // Device manager activated, resultCode = -1
                if (resultCode == RESULT_OK) {
                    val intent: Intent = Intent(this, DevicePasswordAC::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivityForResult(intent, DEVICE_PASSWORD_RESULT)
                } else {
                    // Declining admin activation offers to stop the services instead of asking
                    // again.
                    stopServicesConfirm()
                }
            }
            DEVICE_PASSWORD_RESULT -> {
                Log.d("MOBILESAFE_ADMIN", "DevicePassword results received")

                // Password saved
                if (resultCode == RESULT_OK) {
                    startService(Intent(this, MyService::class.java))
                    val intent: Intent = Intent(this, Dashboard::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    // Dashboard learns only that this run came from registration; the original
                    // extra's value is not passed on.
                    if(registrationIntent != null)
                        intent.putExtra("registration", "success");

                    startActivityForResult(intent, BROWSER_AC_RESULT);
                    // Closing here takes this screen off the back stack, so Back from Dashboard
                    // does not return to it.
                    finish();
                } else {
                    // A failed or cancelled password step stops MyService and leaves this screen
                    // open, so Start can be pressed again.
                    stopService(Intent(this, MyService::class.java))
                }
            }
        }
    }

    /**
     * Back presses are swallowed, so Back never closes this screen.
     */
    override fun onBackPressed() {
        // Do nothing
    }

    /**
     * Request codes that onActivityResult uses to tell results apart; they must stay distinct.
     */
    companion object {
        const val DEVICE_ADMIN_RESULT = 41;
        const val DEVICE_PASSWORD_RESULT = 42;
        const val BROWSER_AC_RESULT = 43;
        const val BROWSER_INTRO_RESULT = 44;
    }
}
