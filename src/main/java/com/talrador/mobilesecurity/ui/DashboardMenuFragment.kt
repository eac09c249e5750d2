/*
 * Shows a menu of service tiles, gives each tile a click action that opens an activity, and runs
 * the logout flow. The secureKeyboard, dataMonitoring, eVault and myBenefits tiles are looked up
 * by name at runtime, so a layout without one of them gets id 0 and that tile is skipped. The
 * data-monitoring tile builds its URL from config, either cached on the application or fetched
 * with this fragment as the GetConfigContract.View, and opens it in UnSecureWebViewAC. Logout
 * chains three callbacks: logoutConfigView fetches config and starts de-registration,
 * deregisterView handles its result and may start a subscribe through subscribeView, and each
 * success path resets prefs and restarts MainActivity in a new task. While showDMSNotification is
 * set, a preference listener keeps the notification badge current; onResume registers it and
 * onPause removes it.
 */
package com.talrador.mobilesecurity.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.TalraDor.appConfiguration.AppConfigBase
import com.TalraDor.common.PartnerServices
import com.talrador.mobilesecurity.MobileSecurityBaseApplication
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.Alerts
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.config.ConfigValues
import com.talrador.mobilesecurity.config.MobileSecurityAppConfig
import com.talrador.mobilesecurity.dms.HermesRepo
import com.talrador.mobilesecurity.getconfig.GetConfigContract
import com.talrador.mobilesecurity.getconfig.presenter.GetConfigPresenter
import com.talrador.mobilesecurity.network.SBTrustManager
import com.talrador.mobilesecurity.register.DeRegistrationContract
import com.talrador.mobilesecurity.register.SubscribeContract
import com.talrador.mobilesecurity.register.presenter.DeRegistrationPresenter
import com.talrador.mobilesecurity.register.presenter.SubscribePresenter

/**
 * Dashboard is shown as a menu which will contain available services such as Data monitoring or
 * My benefits or secure key board depending on configuration
 */
class DashboardMenuFragment : Fragment(), GetConfigContract.View {
    /**
     * Config map from the latest logout config fetch. It stays null until logout is clicked, and
     * onDeRegistrationSuccess reads it to choose between subscribing again and a plain reset.
     */
    private var configData: HashMap<String, String>? = null

    private val deregisterView: DeRegistrationContract.View = object : DeRegistrationContract.View {
        override fun setPresenter(presenter: DeRegistrationContract.Presenter) {}
        override fun onDeRegistrationSuccess() {
            // Cancels all of the app's notifications and unsubscribes from HermesRepo with the
            // brand id, member id and device id. memberId!! throws if no member id is stored.
            if (AppConfig.instance.showDMSNotification) {
                NotificationManagerCompat.from(requireContext()).cancelAll()
                with(PrefManager.getInstance(requireContext())) {
                    HermesRepo.unSubscribe(requireContext(),
                        dynamicBrandId, memberId!!,
                        System.getInstance(requireContext()).newDeviceid) {}
                }
            }
            // A present, non-empty activation_code starts a subscribe, and prefs are reset only
            // once subscribeView reports success. A missing or empty code, for example "", takes
            // the else branch and resets at once.
            if (configData != null && configData!!["activation_code"] != null && configData!!["activation_code"]!!.isNotEmpty()) {
                val trustManager = SBTrustManager(context!!, "mobileCert")
                SubscribePresenter(subscribeView, AppConfig.instance,
                        System.getInstance(requireContext())).apply{
                    start()
                    subscribe(configData!!, trustManager.getSslSocketFactory()!!,
                        trustManager)
                }
            } else {
                // Prefs are cleared before MainActivity starts, so it starts with no stored login
                // data.
                PrefManager.getInstance(requireContext()).reset()
                Alerts.hideProgress()
                activity?.finish()
                // finish() only schedules the end of the activity, so requireActivity() still
                // returns it here.
                val intent = Intent(requireActivity(), MainActivity::class.java)
                // CLEAR_TASK (with NEW_TASK, which it needs) clears the existing task, so the user
                // cannot go back into the logged-out dashboard.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        }

        // A de-registration failure only dismisses the progress dialog. The user stays on the
        // dashboard, still logged in, and sees no message.
        override fun onDeRegistrationFailed(errorCode: Int) {
            Alerts.hideProgress()
        }

        override fun onDeRegistrationFailed(errorCode: Int, data: String) {
            Alerts.hideProgress()
        }

        override fun onNetworkconnectionFailed() {
            Alerts.hideProgress()
            // activity!! throws if the fragment has already been detached when this callback
            // arrives.
            Alerts.showAlert(activity!!, resources.getString(R.string._RegistrationNetworkError_))
        }

        override fun onCertificateInvalid() {
            Alerts.hideProgress()

            // Passes on to the fragment's own handler, which is empty, so the visible effect is
            // the hidden progress dialog.
            this@DashboardMenuFragment.onCertificateInvalid()
        }
    }

    /**
     * Receives the subscribe result started after de-registration. Its success path does the same
     * reset and restart as the branch with no activation code.
     */
    private val subscribeView = object : SubscribeContract.View {
        override fun setPresenter(presenter: SubscribeContract.Presenter) {}
        override fun onSubscribeSuccess() {
            PrefManager.getInstance(requireContext()).reset()
            Alerts.hideProgress()
            activity?.finish()
            val intent = Intent(requireActivity(), MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
        override fun onSubscribeFailed(errorCode: Int) {
            Alerts.hideProgress()
        }
        override fun onSubscribeFailed(errorCode: Int, data: String) {
            Alerts.hideProgress()
        }
        override fun onCertificateInvalid() {
            Alerts.hideProgress()

            this@DashboardMenuFragment.onCertificateInvalid()
        }

        override fun onNetworkconnectionFailed() {
            Alerts.hideProgress()

            // The fragment's handler shows the network error alert.
            this@DashboardMenuFragment.onNetworkconnectionFailed()
        }
    }

    /**
     * This view is used only for the logout button. It fetches a fresh config and then starts
     * de-registration. Its failure callbacks hide the progress dialog opened by the logout click.
     */
    private val logoutConfigView = object : GetConfigContract.View {
        // Ignored because the presenter is created and driven directly in getConfig and in
        // onConfigReceived below.
        override fun setPresenter(presenter: GetConfigContract.Presenter) {}

        override fun onConfigFailed(errorCode: Int) {
            Alerts.hideProgress()
        }

        override fun onConfigFailed(errorCode: Int, data: String) {
            Alerts.hideProgress()
        }

        override fun onCheckLicenseFailed() {
            Alerts.hideProgress()
        }

        override fun onConfigReceived(configDataMap: HashMap<String, String>) {
            // Stored before de-registration starts so deregisterView can read the activation code
            // when the result arrives.
            configData = configDataMap
            val trustManager = SBTrustManager(context!!, "mobileCert")

            DeRegistrationPresenter(deregisterView, AppConfig.instance,
                    System.getInstance(requireContext())).apply {
                start()
                // Puts the current device id into the received map itself. configData refers to
                // the same map, so a later subscribe call also gets this hwid.
                configDataMap["hwid"] = System.getInstance(requireContext()).newDeviceid
                logout(configDataMap, trustManager.getSslSocketFactory()!!, trustManager)

            }
        }

        override fun onNetworkconnectionFailed() {
            Alerts.hideProgress()
            Alerts.showAlert(activity!!, resources.getString(R.string._RegistrationNetworkError_))
        }

        // A certificate failure only hides the progress dialog, unlike the network failure, which
        // also shows an alert.
        override fun onCertificateInvalid() {
            Alerts.hideProgress()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.dashboard_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A pending "DataMonitoring" notification type (case ignored) opens the data-monitoring
        // page at once. The type is then cleared so a recreated view does not open it again.
        if (PrefManager.getInstance(requireContext()).notificationType.equals("DataMonitoring", true)) {
            launchDMS()
            PrefManager.getInstance(requireContext()).notificationType = ""
        }
        //Checking for dynamic branding configuration
        val drr = AppConfig.instance.getDynamicBrandingResourceRepo(context!!)
        // A null drr means no dynamic branding, so the tiles keep the colours from the layout.
        if (drr != null) {

            //This is to provide branding for Dashboard menu items
            val secureBrowser = requireView().findViewById<RelativeLayout>(R.id.secureBrowser)
            secureBrowser.setBackgroundColor(ContextCompat.getColor(context!!,
                    drr.dashboardMenuBGColorResId))
            val info = requireView().findViewById<RelativeLayout>(R.id.info)
            info.setBackgroundColor(ContextCompat.getColor(context!!,
                    drr.dashboardMenuBGColorResId))
            // For this brand id the four icons are looked up by name in a fixed package.
            // getIdentifier returns 0 when a name is not found.
            if (PrefManager.getInstance(requireContext()).dynamicBrandId.equals(
                    "ca_demo_fr", true)) {
                val res = requireContext().resources
                requireView().findViewById<ImageView>(R.id.secureBrowserIcon).setImageResource(res.getIdentifier("securebrowser_icon_ca_demo_fr", "mipmap", "com.generaliglobalassistance.mobileprotection"))
                requireView().findViewById<ImageView>(R.id.secureKeyboardIcon).setImageResource(res.getIdentifier("securekeyboard_icon_ca_demo_fr", "mipmap", "com.generaliglobalassistance.mobileprotection"))
                requireView().findViewById<ImageView>(R.id.dataMonitoringIcon).setImageResource(res.getIdentifier("onlinedatamonitoring_icon_ca_demo_fr", "mipmap", "com.generaliglobalassistance.mobileprotection"))
                requireView().findViewById<ImageView>(R.id.infoIcon).setImageResource(res.getIdentifier("menu_list_info_icon_ca_demo_fr", "mipmap", "com.generaliglobalassistance.mobileprotection"))
            }
        }
        // The secureBrowser and info tiles are referenced through R.id, so the layout must contain
        // them. The other tiles are optional.
        requireView().findViewById<RelativeLayout>(R.id.secureBrowser).setOnClickListener {
            val intent = Intent(context, AppConfig.instance.secureBrowserClass)
            startActivity(intent)
        }

        (getResourceId("secureKeyboard")).let {
            // 0 means the layout has no view with this id, so the tile gets no colour and no click
            // action.
            if (it != 0) view.findViewById<RelativeLayout>(it).also { rl ->
                //Checking for dynamic branding configuration
                val drr = AppConfig.instance.getDynamicBrandingResourceRepo(rl.context)
                if (drr != null) rl.setBackgroundColor(ContextCompat.getColor(rl.context,
                        drr.dashboardMenuBGColorResId))
                rl.setOnClickListener {
                    val keyboardClass = ConfigValues.IME_SETUP_CLASS
                    // If no IME setup class is configured, tapping the tile does nothing.
                    if (keyboardClass != null) {
                        val intent = Intent(rl.context, keyboardClass)
                        startActivity(intent)
                    }
                }
            }
        }

        (getResourceId("dataMonitoring")).let {
            // For two brand ids the tile is hidden through R.id and never wired. Otherwise it is
            // looked up by name like the others.
            if ((PrefManager.getInstance(requireContext()).dynamicBrandId.equals
                ("eausa", true))) {
                requireView().findViewById<RelativeLayout>(R.id.dataMonitoring).visibility =
                    View.GONE
            } else if((PrefManager.getInstance(requireContext()).dynamicBrandId.equals
                    ("ea_generic_gl", true))) {
                requireView().findViewById<RelativeLayout>(
                    R.id.dataMonitoring).visibility = View.GONE
            } else if (it != 0) view.findViewById<RelativeLayout>(it).also { rl ->
                //Checking for dynamic branding configuration
                val drr = AppConfig.instance.getDynamicBrandingResourceRepo(rl.context)
                if (drr != null) {
                    rl.setBackgroundColor(ContextCompat.getColor(rl.context,
                        drr.dashboardMenuBGColorResId))
                }
                rl.setOnClickListener {
                    // A tile with no tag makes launchDMS resolve the URL from config, while a tag
                    // is used directly as the URL. The cast throws if the tag is not a String.
                    if (it.tag == null) {
                        launchDMS()
                    } else {
                        val url: String = it.tag as String
                        startDMS(url)
                    }
                }
            }
        }

        (getResourceId("eVault")).let {
            if (it != 0) view.findViewById<RelativeLayout>(it).also { rl ->
                rl.setOnClickListener {
                    // Stores the device id in the shared common server parameters, then builds a
                    // URL of the form mobileServerURL +
                    // "/secure_cloud.php?hwid=<id>&brand=<brand>". The values are concatenated
                    // without URL encoding.
                    AppConfig.instance.commonServerParameters["hwid"] = System.getInstance(rl.context)
                        .newDeviceid
                    val redirectUrl = AppConfigBase.mobileServerURL() + "/secure_cloud.php?hwid=" +System.getInstance(
                        rl.context
                    ).newDeviceid + "&brand=" + AppConfig.instance.brand
                    val intent = Intent(rl.context, UnSecureWebViewAC::class.java)
                    intent.putExtra("url", redirectUrl)
                    // The "evault" extra marks this launch for UnSecureWebViewAC, apart from the
                    // data-monitoring launch, which omits it.
                    intent.putExtra("evault", true)
                    startActivity(intent)
                }
            }
        }

        (getResourceId("myBenefits")).let {
            if (it != 0) view.findViewById<RelativeLayout>(it).also { rl ->
                rl.setOnClickListener {
                    // The also block sets specificHomePageUrl from the tile's tag before the
                    // activity starts, so the tag must be a String or the cast throws.
                    val intent = Intent(rl.context, AppConfig.instance.secureBrowserClass).also {
                        //Setting URL in configuration
                        MobileSecurityAppConfig.getInstance().specificHomePageUrl = rl.tag as String
                    }
                    startActivity(intent)
                }
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.info).setOnClickListener {
            var intent = Intent(context, InformationAC::class.java)
            startActivity(intent)
        }

        // The logout tile stays hidden unless showLogout is set in prefs.
        if (PrefManager.getInstance(requireContext()).showLogout) {
            requireView().findViewById<RelativeLayout>(R.id.logout).also { rl ->
                rl.visibility = View.VISIBLE
                //Checking for dynamic branding configuration
                val drr = AppConfig.instance.getDynamicBrandingResourceRepo(rl.context)
                if (drr != null) {
                    rl.setBackgroundColor(ContextCompat.getColor(rl.context,
                        drr.dashboardMenuBGColorResId))
                }
                rl.setOnClickListener {
                    // This progress dialog is dismissed by whichever callback ends the logout
                    // chain. Successful paths hide it before restarting MainActivity.
                    Alerts.showProgress(requireActivity(), "Please Wait...")
                    // Passes logoutConfigView rather than this, so the config result goes to the
                    // logout flow and not to the data-monitoring handlers.
                    getConfig(logoutConfigView)
                }
            }
        }
    }
    /**
     * Uses the config map cached on the application when there is one, which avoids a request. The
     * cast fails if the activity is null or its application is not a
     * MobileSecurityBaseApplication.
     */
    private fun launchDMS() {
        val configData =
            (activity?.application as MobileSecurityBaseApplication)
            .configDataMap
        if (configData != null) {
            onConfigReceived(configData)
        } else {
            getConfig(this)
        }
    }
    /**
     * Resolves an id by name in the package that owns dashboard_menu and returns 0 when no such id
     * exists. Every optional tile is checked against this 0.
     */
    private fun getResourceId(resIdStr: String): Int {
        return resources.getIdentifier(
            resIdStr, "id",
            resources.getResourcePackageName(R.layout.dashboard_menu)
        )
    }
    /**
     * Each call makes a new trust manager and presenter, and the result is delivered to
     * configView. The !! throws if no SSL socket factory is available.
     */
    private fun getConfig(configView: GetConfigContract.View) {
        val trustManager = SBTrustManager(context!!, "mobileCert")
        GetConfigPresenter(configView, AppConfig.instance,
                System.getInstance(context!!)).apply {
            start()
            getConfig(trustManager.getSslSocketFactory()!!, trustManager)
        }
    }

    /**
     * Config failures on the data-monitoring path are ignored, so the tap has no visible effect.
     */
    override fun onConfigFailed(errorCode: Int) {
    }
    override fun onConfigFailed(errorCode: Int, data: String) {
    }
    /**
     * Reached both from cached config in launchDMS and from a fetched config. In both cases
     * PartnerServices derives the data-monitoring URL from the map.
     */
    override fun onConfigReceived(configDataMap: HashMap<String, String>) {
        val url = PartnerServices().dataMonitoringURLFromConfig(configDataMap)
        startDMS(url)

    }

    override fun onCheckLicenseFailed() {
        // Even when the license check fails, the page still opens, with a URL derived from an
        // empty config map.
        val configDataMap = HashMap<String, String>()
        val url = PartnerServices().dataMonitoringURLFromConfig(configDataMap)
        startDMS(url)
    }
    override fun onNetworkconnectionFailed() {
        Alerts.showAlert(activity!!, resources.getString(R.string._RegistrationNetworkError_))
    }
    override fun onCertificateInvalid() {
    }

    override fun setPresenter(presenter: GetConfigContract.Presenter) {
    }

    /**
     * Opens the given URL in UnSecureWebViewAC without the evault extra.
     */
    private fun startDMS(url: String) {
        val intent = Intent(context, UnSecureWebViewAC::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        if (AppConfig.instance.showDMSNotification) {
            val prefManager = PrefManager.getInstance(requireContext())
            // Registered here and removed in onPause, so the badge listener is active only while
            // the fragment is resumed.
            prefManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(
                    preferenceListener)
            val iconResId = getResourceId("dataMonitoringNotificationCountIcon")
            val countIcon = view?.findViewById<ImageView>(iconResId)
            // A count above 0 shows the badge. A count of 0 hides it and requests a fresh count,
            // and saving that count can fire the listener, which shows the badge again.
            if (PrefManager.getInstance(requireContext()).dmsNotificationCount > 0) {
                countIcon?.visibility = View.VISIBLE
            } else {
                countIcon?.visibility = View.GONE
                fetchNotificationCount()
            }
        }
    }
    private fun fetchNotificationCount() {
        // The fetch is skipped if the fragment is already detached when it starts. The count is
        // saved through that context, so it is kept even if the fragment is detached meanwhile.
        context?.let { context ->
            HermesRepo.getNotificationCount(context) { count ->
                val prefManager = PrefManager.getInstance(context)
                Log.d("Talrador.FCM","Dashboard notification Count - $count")
                prefManager.dmsNotificationCount = count
                Log.d("Talrador.FCM","Dashboard Pref Count after update  - ${prefManager.dmsNotificationCount}")
            }
        }
    }
    /**
     * Kept in a field so onPause removes the same instance. SharedPreferences holds its listeners
     * weakly, so this field also keeps the listener alive.
     */
    private val preferenceListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            Log.d("Talrador.FCM","Preferences changed for $key")
            // Only changes to the "Setting34" key refresh the badge. All other keys are only
            // logged.
            when (key) {
                "Setting34" -> {
                    val iconResId = getResourceId("dataMonitoringNotificationCountIcon")
                    // Skipped when the layout has no badge view.
                    if(iconResId!=0){
                        val countIcon = view?.findViewById<ImageView>(iconResId)

                        // requireContext() throws if this runs while the fragment is detached.
                        // Registration only between onResume and onPause limits when that can
                        // happen.
                        if (PrefManager.getInstance(requireContext()).dmsNotificationCount > 0) {
                            countIcon?.visibility = View.VISIBLE
                        } else {
                            countIcon?.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Uses the same condition as onResume, so the listener is removed only when it could have
        // been registered.
        if (AppConfig.instance.showDMSNotification) {
            val prefManager = PrefManager.getInstance(requireContext())
            prefManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(
                    preferenceListener)
        }
    }
}
