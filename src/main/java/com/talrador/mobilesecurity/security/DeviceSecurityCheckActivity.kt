/*
 * Screen showing the device's security checks: root verdict, passcode, keyboard, Play Protect
 * (verify apps), screenshot protection and server certificate status. onCreate wires the switches,
 * starts the asynchronous root check and fills the certificate row. onResume refreshes the
 * passcode and keyboard rows and asks for the Play Protect state. That answer, like the root
 * verdict, arrives through listener callbacks that update the rows. The root verdict and the
 * screenshot setting live in PrefManager, which isScreenCaptureEnabled also reads. Confirming the
 * restart dialog ends the activity with a result asking the caller to restart the app.
 */
package com.talrador.mobilesecurity.security

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import com.talrador.mobilesecurity.MSDeviceSecurityCheckHelper
import com.talrador.mobilesecurity.MSKeyboardCheckHelper
import com.talrador.mobilesecurity.MSVerifyAppCheckHelper
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.VerifyAppCheckEnableListener
import com.talrador.mobilesecurity.VerifyAppCheckStatusListener
import com.talrador.mobilesecurity.android.Alerts
import com.talrador.mobilesecurity.android.DialogPositiveClickListener
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.core.DeviceTamperedListener
import com.talrador.mobilesecurity.core.MSAppCompatActivity
import com.talrador.mobilesecurity.core.MSRootCheckHelper
import com.talrador.mobilesecurity.ui.SafetyNetErrorFragment

class DeviceSecurityCheckActivity : MSAppCompatActivity(), VerifyAppCheckStatusListener,
        VerifyAppCheckEnableListener, DialogPositiveClickListener, DeviceTamperedListener {
    // Device names of Android running on Chrome OS
    private val ARC_DEVICE_PATTERN = ".+_cheets|cheets_.+".toRegex()
    /**
     * Lets the switch listener tell a user tap from a state it should restore; ENABLING marks an
     * enable request that has been sent but not answered.
     */
    private enum class PlayProtectStatus {
        DISABLED,
        ENABLING,
        ENABLED
    }

    /**
     * Stays DISABLED until onVerifyAppCheckStatusComplete reports the real state after onResume.
     */
    private var playProtectStatus: PlayProtectStatus = PlayProtectStatus.DISABLED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_security)

        // The regex must match the whole of Build.DEVICE, so "eve_cheets" matches while plain
        // "cheets" does not, because .+ needs at least one character; on such devices the
        // passcode, root and keyboard rows are hidden and those checks are skipped.
        if (Build.DEVICE matches ARC_DEVICE_PATTERN) {
            findViewById<RelativeLayout>(R.id.devicePasscodeCheck).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.deviceRootCheck).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.systemKeyboard).visibility = View.GONE
        }

        if (Build.DEVICE matches ARC_DEVICE_PATTERN) {
            // do nothing
        } else {
            // The verdict comes back through the DeviceTamperedListener callbacks below.
            try {
                // The activity is passed both as context and as listener; a throw here goes to the
                // same error handler the helper reports through.
                MSRootCheckHelper.checkDeviceTampered(this, this)
            } catch (e: Exception) {
                onDeviceTamperedDetectionError(e.toString())
            }
        }
        findViewById<Switch>(R.id.switchAppScan).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(switchView: CompoundButton?, isChecked: Boolean) {
                // Turning the switch on while not ENABLED snaps it back off and sends an enable
                // request; it only shows on once onEnableVerifyAppCheckComplete reports success.
                if (playProtectStatus != PlayProtectStatus.ENABLED && isChecked) {
                    switchView!!.isChecked = false
                    playProtectStatus = PlayProtectStatus.ENABLING
                    MSVerifyAppCheckHelper.enableVerifyAppCheck(this@DeviceSecurityCheckActivity, this@DeviceSecurityCheckActivity)
                } else {
                    // Any other change is reverted to the known state, so the user cannot turn
                    // Play Protect off here. The resets made above and in the callbacks re-enter
                    // this branch without changing the switch, which stops the listener from
                    // recursing.
                    switchView!!.isChecked = playProtectStatus == PlayProtectStatus.ENABLED
                }
            }
        })

        // The stored value is set before the listener is attached, so restoring it neither writes
        // the pref again nor shows the restart dialog.
        findViewById<Switch>(R.id.switchScreenShotProtection).isChecked = PrefManager.getInstance(this).screenShotProtectionEnabled
        setScreenProtectionStatus(PrefManager.getInstance(this).screenShotProtectionEnabled)
        findViewById<Switch>(R.id.switchScreenShotProtection).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(v: CompoundButton?, isCheck: Boolean) {
                PrefManager.getInstance(this@DeviceSecurityCheckActivity).screenShotProtectionEnabled = findViewById<Switch>(R.id.switchScreenShotProtection).isChecked
                setScreenProtectionStatus(findViewById<Switch>(R.id.switchScreenShotProtection).isChecked)
                // The new setting is saved at once but applies only after a restart, which the
                // dialog leads to through onPositiveClick.
                showDialog()
            }
        })

        // A pass is shown only when no certificate failure is simulated and the stored
        // mobileCertOk flag is true; otherwise the warning is shown.
        if (!AppConfig.getInstance().certificateFailureSimulated && PrefManager.getInstance(this).mobileCertOk) {
            findViewById<ImageView>(R.id.imageMitmStatus).setImageResource(R.drawable.ic_check_pass)
            findViewById<TextView>(R.id.textMitmStatus).text = "Armored client connected to the trusted server"
        } else {
            findViewById<ImageView>(R.id.imageMitmStatus).setImageResource(R.drawable.ic_check_fail_warning)
            findViewById<TextView>(R.id.textMitmStatus).text = "Armored client attempted to connect to a server with an invalid identity and cannot gaurantee a secure connection"
        }
    }

    /**
     * Draws the verdict stored in PrefManager, so it shows the last saved result even when the
     * current check failed.
     */
    private fun showRootStatus() {
        findViewById<ImageView>(R.id.imageRootStatus).visibility = View.VISIBLE
        if (PrefManager.getInstance(this).deviceRooted) {
            findViewById<TextView>(R.id.textRootStatus).text = "Device is Jailbroken"
            findViewById<ImageView>(R.id.imageRootStatus).setImageResource(R.drawable.ic_check_fail_warning)
        } else {
            findViewById<TextView>(R.id.textRootStatus).text = "Device is not Jailbroken"
            findViewById<ImageView>(R.id.imageRootStatus).setImageResource(R.drawable.ic_check_pass)
        }
    }

    override fun onDeviceTamperedDetectionComplete(isTempered: Boolean) {
        // The verdict is stored before drawing because showRootStatus reads it back from
        // PrefManager.
        PrefManager.getInstance(this).deviceRooted = isTempered
        showRootStatus()
    }

    override fun onDeviceTamperedDetectionError(errorMessage: String) {
        Log.d("DeviceSecurityCheck", "Root check failed: $errorMessage")
        showSafteyNetError(SafetyNetErrorFragment.SAFETYNET_UNKNOWN_ERROR, 0)
    }

    /**
     * The numeric code is dropped; every tamper-check error shows the same unknown-error fragment
     * with a Play Services code of 0.
     */
    override fun onDeviceTamperedDetectionError(error: Int, errorMessage: String) {
        onDeviceTamperedDetectionError(errorMessage)
    }

    override fun onPlayServiceUpdateNeeded(errorCode: Int) {
        // errorCode is forwarded to the fragment under SAFETYNET_PLAY_SERVICE_ERROR_KEY.
        showSafteyNetError(SafetyNetErrorFragment.SAFETYNET_PLAY_SERVICE_UPDATED_NEEDED, errorCode)
    }

    /** The last stored verdict stays in the root row; the fragment above the rows tells why it was not renewed. */
    private fun showSafteyNetError(error: Int, playServiceError: Int) {
        showRootStatus()
        val fragment = SafetyNetErrorFragment()
        fragment.arguments = Bundle().apply {
            putInt(SafetyNetErrorFragment.SAFETYNET_ERROR_KEY, error)
            putInt(SafetyNetErrorFragment.SAFETYNET_PLAY_SERVICE_ERROR_KEY, playServiceError)
        }
        // replace keeps at most one error fragment in the container; commitAllowingStateLoss
        // avoids the IllegalStateException that commit() throws if the callback arrives after the
        // state has been saved.
        supportFragmentManager.beginTransaction().replace(R.id.safteyNetErrorContainer, fragment).commitAllowingStateLoss()
    }

    private fun showDialog() {
        Alerts.showAlert(this, "App will restart to apply the settings", null, "Ok", null, null, this)
    }

    /**
     * Passcode and keyboard are checked on every resume, so changes made in system settings show
     * when the user returns; on ARC devices these rows are hidden and skipped.
     */
    override fun onResume() {
        super.onResume()
        if (Build.DEVICE matches ARC_DEVICE_PATTERN) {
            // do nothing
        } else {
            if (MSDeviceSecurityCheckHelper.isDeviceProtected(this)) {
                findViewById<ImageView>(R.id.imagePasscodeStatus).setImageResource(R.drawable.ic_check_pass)
                findViewById<TextView>(R.id.textPasscodeStatus).text = "Device passcode is set"
            } else {
                findViewById<ImageView>(R.id.imagePasscodeStatus).setImageResource(R.drawable.ic_check_fail_warning)
                findViewById<TextView>(R.id.textPasscodeStatus).text = "Device passcode not set"
            }

            if (MSKeyboardCheckHelper.isSystemKeyboardInUse(this)) {
                findViewById<ImageView>(R.id.imageIMEStatus).setImageResource(R.drawable.ic_check_pass)
                findViewById<TextView>(R.id.textIMEStatus).text = "System keyboard is being used"
            } else {
                findViewById<ImageView>(R.id.imageIMEStatus).setImageResource(R.drawable.ic_check_fail_warning)
                findViewById<TextView>(R.id.textIMEStatus).text = "3rd party keybord is used, click to change"
                // Tapping the keyboard row opens the system input method picker.
                findViewById<TextView>(R.id.textIMEStatus).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        val imm = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showInputMethodPicker()
                    }

                });
            }
        }
        // Runs on ARC devices too; the answer comes back in onVerifyAppCheckStatusComplete.
        MSVerifyAppCheckHelper.isVerifyAppCheckEnabled(this, this)
    }

    private fun setScreenProtectionStatus(isEnabled: Boolean) {
        if (isEnabled) {
            findViewById<ImageView>(R.id.imageScreeShotProtectionStatus).setImageResource(R.drawable.ic_check_pass)
            findViewById<Switch>(R.id.switchScreenShotProtection).text = "Enabled, click to disable"
        } else {
            findViewById<Switch>(R.id.switchScreenShotProtection).text = "Disabled, click to enable"
            findViewById<ImageView>(R.id.imageScreeShotProtectionStatus).setImageResource(R.drawable.ic_check_fail_warning)
        }
    }

    override fun onVerifyAppCheckStatusComplete(isEnabled: Boolean) {
        // playProtectStatus is set before isChecked, so the switch listener, which fires on the
        // change, sees the new state and leaves the switch as set.
        playProtectStatus = if (isEnabled) {
            PlayProtectStatus.ENABLED
        } else {
            PlayProtectStatus.DISABLED
        }
        findViewById<Switch>(R.id.switchAppScan).isChecked = isEnabled
        if (isEnabled) {
            findViewById<ImageView>(R.id.imagePlayProtectStatus).setImageResource(R.drawable.ic_check_pass)
            findViewById<Switch>(R.id.switchAppScan).text = "Enabled"
        } else {
            findViewById<ImageView>(R.id.imagePlayProtectStatus).setImageResource(R.drawable.ic_check_fail_warning)
            findViewById<Switch>(R.id.switchAppScan).text = "Disabled, click to enable"
        }
    }

    override fun onVerifyAppCheckStatusError() {
    }

    override fun onEnableVerifyAppCheckComplete(isEnabled: Boolean) {
        // This is the answer to the enable request sent from the switch; it replaces ENABLING with
        // ENABLED or DISABLED and updates the row the same way the status check does.
        playProtectStatus = if (isEnabled) {
            PlayProtectStatus.ENABLED
        } else {
            PlayProtectStatus.DISABLED
        }
        findViewById<Switch>(R.id.switchAppScan).isChecked = isEnabled
        if (isEnabled) {
            findViewById<ImageView>(R.id.imagePlayProtectStatus).setImageResource(R.drawable.ic_check_pass)
            findViewById<Switch>(R.id.switchAppScan).text = "Enabled"
        } else {
            findViewById<ImageView>(R.id.imagePlayProtectStatus).setImageResource(R.drawable.ic_check_fail_warning)
            findViewById<Switch>(R.id.switchAppScan).text = "Disabled, click to enable"
        }
    }

    override fun onEnableVerifyAppCheckError() {
    }

    override fun isScreenCaptureEnabled(): Boolean {
        Log.d("SCREEN_PROTECTION", "Screen protection is turned " + (if (PrefManager.getInstance(this).screenShotProtectionEnabled) "on" else "off"))
        // Returns the inverse of the stored setting: screen capture is allowed only while
        // screenshot protection is off.
        return !PrefManager.getInstance(this).screenShotProtectionEnabled
    }

    override fun onPositiveClick() {
        // Reached from the restart dialog; it returns RESULT_OK with need_app_restart set to true
        // to the starting activity and closes this screen.
        val returnIntent = Intent()
        returnIntent.putExtra("need_app_restart", true)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }
}
