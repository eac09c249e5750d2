/*
 * Builds the dashboard's bottom bar. After inflating the layout, it shows a warning icon when
 * AppConfig or PrefManager report a certificate or root problem, real or simulated, and makes that
 * icon open SecurityWarningAC. When dynamic branding is on and a branding repository is available,
 * the logo and bar background come from that repository. The logo opens a help screen when
 * AppConfig marks it clickable, and a settings icon opens SettingsAC only if an id with that name
 * exists in the app's resources.
 */
package com.talrador.mobilesecurity.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.AppConfig

class DashboardFooterFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.bottom_bar_ac, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val appConfig = AppConfig.getInstance()

        val context = requireContext()
        val prefManager = PrefManager.getInstance(context)

        // Check if we need to show warning about violation for certificate or root
        if (appConfig.certificateFailureSimulated || !prefManager.mobileCertOk
            || appConfig.deviceRootSimulated || prefManager.deviceRooted
        ) {

            // Any one of the four conditions is enough; this code only ever makes the icon
            // visible, so its starting visibility comes from the layout.
            val warningIcon = requireView().findViewById<ImageView>(R.id.bottomBarWarningIcon)
            warningIcon.visibility = View.VISIBLE
        }

        // The click listener is attached whether or not the icon was made visible, so a visible
        // icon is always clickable.
        val securityWarning = requireView().findViewById<ImageView>(R.id.bottomBarWarningIcon)

        // Set onclick listener for security warning
        securityWarning.setOnClickListener {
            val warningActivity = Intent(activity, SecurityWarningAC::class.java)
            startActivity(warningActivity)
        }

        // Load the bottom bar logo and background for the current brand
        if (appConfig.dynamicBrandEnabled) {

            // A null repository leaves the layout's default logo and background in place.
            val dynamicBrandingResourceRepo =
                appConfig.getDynamicBrandingResourceRepo(context)

            if (dynamicBrandingResourceRepo != null) {
                val bottomBarLogo =
                    requireView().findViewById<ImageView>(R.id.bottomBarLogo)
                bottomBarLogo.setImageResource(dynamicBrandingResourceRepo.bottomBarLogoResId)

                val backgroundImg =
                    ContextCompat.getDrawable(
                        context,
                        dynamicBrandingResourceRepo.bottomBarBGResId
                    )
                view.background = backgroundImg
            }
        }

        // Onclick listener for the help button in footer layout
        if (appConfig.footerLogoClickable) {
            val helpIcon = requireView().findViewById<ImageView>(R.id.bottomBarLogo)
            // The help URL is read from the logo view's tag, which must hold a String for the cast
            // to succeed.
            helpIcon.setOnClickListener { v ->
                val helpUrl = v.tag as String
                launchHelp(helpUrl)
            }
        }

        // Onclick listener for the settings button in footer layout
        val resourceId = getResourceId("bottomBarSettingsIcon")

        // Only wire up the settings button when the
        // bottomBarSettingsIcon id exists.
        if(resourceId != 0) {
            val settingsIcon: ImageView =
                view.findViewById(resourceId)

            settingsIcon.setOnClickListener {
                val securitySettingsActivity =
                    Intent(activity, SettingsAC::class.java)
                startActivity(securitySettingsActivity)
            }
        }
    }

    /**
     * Resolves an id by name at run time, in the package that owns dashboard_menu; getIdentifier
     * returns 0 when no such id exists, and the caller checks for that before looking up the
     * settings icon.
     */
    private fun getResourceId(resIdStr: String): Int {
        val resourcePackageName = resources.getResourcePackageName(R.layout.dashboard_menu)

        return resources.getIdentifier(
            resIdStr, "id", resourcePackageName
        )
    }

    private fun launchHelp(helpUrl: String) {
        // The URL travels in the url extra, and NO_ANIMATION suppresses the transition into
        // UnSecureWebViewAC.
        val helpIntent = Intent(activity, UnSecureWebViewAC::class.java)
        helpIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        helpIntent.putExtra("url", helpUrl)
        startActivity(helpIntent)
    }
}
