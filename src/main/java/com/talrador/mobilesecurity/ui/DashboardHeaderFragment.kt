/*
 * Builds the dashboard header by inflating its layout. When dynamic branding is enabled and
 * AppConfig supplies a branding repository for this context, it swaps in that brand's logo and
 * header background; otherwise the layout's own images stay.
 */
package com.talrador.mobilesecurity.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.config.AppConfig

class DashboardHeaderFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_dashboard_header, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /* Load the app logo and header background for the current brand */

        val appConfig = AppConfig.getInstance()

        if (appConfig.dynamicBrandEnabled) {
            val context = requireContext()

            val dynamicBrandingResourceRepo =
                appConfig.getDynamicBrandingResourceRepo(context)

            if (dynamicBrandingResourceRepo != null) {
                val ivHeader = requireView().findViewById<ImageView>(R.id.ivHeader)
                // Logo and background are read from the same repository, so both belong to one
                // brand.
                ivHeader.setImageResource(dynamicBrandingResourceRepo.dashboardLogoResId)

                val ivHeaderLayout =
                    requireView().findViewById<RelativeLayout>(R.id.ivHeaderLayout)
                ivHeaderLayout.setBackgroundResource(dynamicBrandingResourceRepo.dashboardHeaderBackgroundResId)
            }
        }
    }

    /**
     * Looks up a view id by name in the package that owns dashboard_menu and returns 0 when no
     * such id exists.
     */
    private fun getResourceId(resIdStr: String): Int {
        val resourcePackageName = resources.getResourcePackageName(R.layout.dashboard_menu)

        return resources.getIdentifier(
            resIdStr, "id", resourcePackageName
        )
    }
}
