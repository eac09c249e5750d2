/*
 * A developer options screen whose check boxes, and brand radio group when dynamic branding is on,
 * are written into AppConfig, PrefManager, AppConfigBase and DebugTracing only when
 * continueClicked runs. onCreate sets the layout, resets the stored brand to its default and
 * mirrors the stored screenshot protection into its box. onStart fills the version label once per
 * instance and unchecks skip-root-detection on emulators. Each lifecycle step is logged through
 * DebugTracing, and the four with a matching AppMetrics hook are reported there too. Back presses
 * do not close the screen; continueClicked ends with finish.
 */
package com.talrador.mobilesecurity.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.TalraDor.appConfiguration.AppConfigBase
import com.TalraDor.common.AppMetrics
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.utils.DebugTracing

/**
 * Dev Mode
 */
class DevModeAC : Activity, RadioGroup.OnCheckedChangeListener {
    /**
     * Both singletons are fetched once for each activity instance.
     */
    private var debugTracing: DebugTracing = DebugTracing.getInstance()
    private var appMetrics: AppMetrics = AppMetrics.getInstance()

    constructor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onCreate: null")
        else debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onCreate: NOT null")

        setContentView(R.layout.devmode_ac)

        if (AppConfig.getInstance().dynamicBrandEnabled) {
            val rdgBrand = findViewById<RadioGroup>(getResourceId("rdgBrand"))
            rdgBrand.setOnCheckedChangeListener(this)

            // The stored brand is reset each time the screen is created, so an earlier pick does
            // not carry over unless a brand is chosen again.
            val prefManager = PrefManager.getInstance(this)
            //set default brand id to generic
            prefManager.dynamicBrandId = "g_generic"
        }

        val screenshotsChk = findViewById<CheckBox>(R.id.screenshots)
        // The box means screenshots are allowed, so it shows the inverse of the stored protection
        // flag; continueClicked writes it back inverted in the same way.
        screenshotsChk.isChecked = !PrefManager.getInstance(this).screenShotProtectionEnabled
    }

    override fun onStart() {
        super.onStart()
        val context = this

        appMetrics.onStart(context)
        debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onStart")
        // firstStart limits this block to the first onStart of this instance, so onStart after a
        // restart skips it.
        if (firstStart) {
            firstStart = false

            // display this version number
            val version = findViewById<TextView>(R.id.swVersion)

            val s = getString(R.string._AppNameOnHomeScreen_)
            val v = s + " 2.7.0"

            version.text = v

            screenshot = START_AT
        }

        // This only unchecks; on a device that is not an emulator the box keeps whatever state it
        // already had.
        if (com.talrador.mobilesecurity.android.System.getInstance(context).isEmulator) {
            // leave root detection enabled on emulators
            val rootDetectChk = findViewById<CheckBox>(R.id.skiprootdetect)
            rootDetectChk.isChecked = false
        }
    }

    override fun finish() {
        // overridePendingTransition must come right after finish to replace the exit animation; 0
        // for both arguments means none.
        super.finish()
        // We do not want any animation.
        overridePendingTransition(0, 0)
    }

    /**
     * Returns 0 when no id of that name exists in the package that owns devmode_ac.
     */
    private fun getResourceId(resIdStr: String): Int {
        val resources = getResources()
        val resourcePackageName = resources.getResourcePackageName(R.layout.devmode_ac)

        return resources.getIdentifier(
            resIdStr, "id",
            resourcePackageName
        )
    }

	/**
	 * Copies each check box into its setting, then finishes. This method only switches the
	 * scrambled-text flag and debug traces on, never off, so unchecking them later does not turn
	 * them off; every other option is assigned whether its box is checked or not.
	 */
	fun continueClicked(v: View) {
        val showScrambledKeysCkb = findViewById<CheckBox>(R.id.dev_option_showscrambledkeys)
		if (showScrambledKeysCkb.isChecked) AppConfigBase.DEBUG_SHOW_SCRAMBLED_TEXT = true

        val loggingChk = findViewById<CheckBox>(R.id.logging)
        if (loggingChk.isChecked) debugTracing.enableDebugTraces()

        val appConfig = AppConfig.getInstance()
        val prefManager = PrefManager.getInstance(this)

        val screenshotsChk = findViewById<CheckBox>(R.id.screenshots)
        prefManager.screenShotProtectionEnabled = !screenshotsChk.isChecked

        val mandatoryUpdateChk = findViewById<CheckBox>(R.id.mandatoryupdate)
        appConfig.devModeTestMandatoryUpdate = mandatoryUpdateChk.isChecked

        val simulateRootdetecChk = findViewById<CheckBox>(R.id.simulaterootdetect)
        appConfig.deviceRootSimulated = simulateRootdetecChk.isChecked

        val simulateCertificateErrorChk = findViewById<CheckBox>(R.id.simulatecertificateerror)
        appConfig.certificateFailureSimulated = simulateCertificateErrorChk.isChecked
        // Turning on the simulated certificate failure also clears certificateFailureIgnored in
        // preferences; turning it off leaves that value as it was.
        if (appConfig.certificateFailureSimulated) PrefManager.getInstance(this)
            .certificateFailureIgnored = false

        val skipLoginChk = findViewById<CheckBox>(R.id.skiplogin)
        appConfig.loginSkipped = skipLoginChk.isChecked

        val skipRootDetectChk = findViewById<CheckBox>(R.id.skiprootdetect)
        appConfig.rootDetectionSkipped = skipRootDetectChk.isChecked

        val showPhishingBookmarkChk = findViewById<CheckBox>(R.id.dev_option_phishingpagesbookmark)
        appConfig.phishingPagesItemRequired = showPhishingBookmarkChk.isChecked

        finish()
    }

    override fun onResume() {
        super.onResume()
        appMetrics.onResume(this)
        debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onResume")
    }

    override fun onPause() {
        super.onPause()
        appMetrics.onPause(this)
        debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onPause")
    }

    override fun onStop() {
        super.onStop()
        appMetrics.onStop(this)
        debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onStop")
    }

    protected override fun onDestroy() {
        super.onDestroy()
        debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onDestroy")
    }

    protected override fun onRestart() {
        super.onRestart()
        debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onRestart")
    }

    /**
     * For the back key super still runs, but true is returned regardless; other keys return false
     * without calling super, so they are reported as not handled here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.onKeyDown(keyCode, event)
            return true
        }

        return false
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)
        debugTracing.SBLog("lifecycle",
            this.javaClass.toString() + ":onActivityResult ")
    }

    companion object {

        private val APP_STORE_ONLY = false

        private val START_AT = 0

        private val PHISHING_URL = "http://www.phishing-sample.example/mail/google.php"
    }

    private var screenshot = 0

    /**
     * Set up the version label only on the first start
     */
    private var firstStart = true

    /**
     * Disable back button
     */
    override fun onBackPressed() {
    }

    /**
     * Any brand change also checks skip login. The stored brand id is the tag of the checked radio
     * button, which must be a String; a checked id of -1, meaning the group was cleared, stores
     * nothing.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {

        // picking a brand skips the login
        val skipLogin = findViewById<CheckBox>(R.id.skiplogin)
        skipLogin.isChecked = true

        val selectedId = group?.getCheckedRadioButtonId()

        if (selectedId == null || selectedId != -1) {

            val selectedRadio = if (selectedId != null) findViewById<RadioButton>(
                selectedId
            ) else null

            val brandId = selectedRadio?.tag as String

            val prefManager = PrefManager.getInstance(this)
            prefManager.dynamicBrandId = brandId
        }
    }
}
