/*
 * Hosts the main menu fragment and refreshes remote configuration on resume once more than a day
 * has passed since the last recorded check. onCreate shows a success alert when launched with a
 * registration extra, then attaches the fragment the application supplies under the tag menu_frag,
 * or reuses one the fragment manager already holds. onResume compares the current time with the
 * last check time stored in PrefManager and, when the interval has passed, builds a
 * GetConfigPresenter with this activity as its view. Results come back through the
 * GetConfigContract.View callbacks: received data is saved, a failed license check wipes
 * preferences and restarts at MainActivity, and the other failures are ignored.
 */
package com.talrador.mobilesecurity.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.talrador.mobilesecurity.MobileSecurityBaseApplication
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.Alerts
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.framework.MSBaseActivity
import com.talrador.mobilesecurity.getconfig.GetConfigContract
import com.talrador.mobilesecurity.getconfig.presenter.GetConfigPresenter
import com.talrador.mobilesecurity.network.SBTrustManager

class Dashboard : MSBaseActivity(), GetConfigContract.View {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only whether the extra is present matters; its value is never read.
        val registration = intent.getStringExtra("registration")
        if (registration != null) {
            Alerts.showAlert(this, resources.getString(R.string._RegistrationSuccessful_))
        }

        // Looking the fragment up by tag first avoids adding a second copy when the activity is
        // recreated and the fragment manager has already restored the earlier one.
        var menuFragment: Fragment? = supportFragmentManager.findFragmentByTag("menu_frag")
        if (menuFragment == null) {
            // Frag is null, create a new instance of the dashboard fragment
            Log.d("FRAGMENT", "Frag is null, createing a new instance")
            menuFragment = (application as MobileSecurityBaseApplication).getDashboardFragment()

            // commitAllowingStateLoss lets the transaction run even after state was saved, at the
            // cost that it can be dropped if the activity is later restored from that state.
            supportFragmentManager.beginTransaction().add(R.id.mainFragmentLayout, menuFragment, "menu_frag").commitAllowingStateLoss()
        } else {
            // Frag already exists, replace it into the layout
            Log.d("FRAGMENT", "Frag is null, replacing a new instance")
            supportFragmentManager.beginTransaction().replace(R.id.mainFragmentLayout, menuFragment, "menu_frag").commitAllowingStateLoss()
        }
    }

    override fun onResume() {
        super.onResume()

        // Check if we need  to sync configuration
        val prefManager = PrefManager.getInstance(this)

        val currentTimeInMillis = System.currentTimeMillis()
        // Example: with the 86,400,000 ms interval, a last check 90,000,000 ms ago triggers a
        // fetch while one 3,600,000 ms ago does not; a stored time of 0 makes any current time
        // count as expired.
        val isCheckConfigExpired =
            currentTimeInMillis - prefManager.lastGetConfigCheckTime > GET_CONFIG_CHECK_TIME_INTERVAL_IN_MILLIS

        if (isCheckConfigExpired) {
            getConfig(this)
        }
    }

    override fun onConfigReceived(configDataMap: HashMap<String, String>) {

        saveConfigData(configDataMap)
    }

    override fun onConfigFailed(errorCode: Int) {

    }

    override fun onConfigFailed(errorCode: Int, data: String) {

    }

    override fun onNetworkconnectionFailed() {

    }

    override fun onCheckLicenseFailed() {
        val prefManager = PrefManager.getInstance(this)
        // Preferences are reset before finishing, so MainActivity starts from cleared settings.
        prefManager.reset()

        this.finish()

        val mainActivityAC = Intent(this, MainActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK, so both
        // are set and the task is cleared.
        mainActivityAC.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        this.startActivity(mainActivityAC)
    }

    override fun onCertificateInvalid() {

    }

    override fun setPresenter(presenter: GetConfigContract.Presenter) {

    }

    /**
     * Each call builds a new presenter and trust manager, so every expired resume starts a
     * separate request. start() runs before getConfig, and the socket factory comes from the same
     * SBTrustManager that is passed along, loaded under the name mobileCert; the !! throws if that
     * factory is null.
     */
    private fun getConfig(configView: GetConfigContract.View) {

        val getConfigPresenter = GetConfigPresenter(
            configView,
            AppConfig.getInstance(),
            com.talrador.mobilesecurity.android.System.getInstance(this)
        )

        val trustManager = SBTrustManager(this, "mobileCert")
        getConfigPresenter.start()

        val sslsocketFactory = trustManager.getSslSocketFactory()!!
        getConfigPresenter.getConfig(sslsocketFactory, trustManager)
    }

    companion object {
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an Int and is widened to Long when
         * compared with the time difference.
         */
        const val GET_CONFIG_CHECK_TIME_INTERVAL_IN_MILLIS = 24 * 60 * 60 * 1000 // Equals to 24hrs
    }
}
