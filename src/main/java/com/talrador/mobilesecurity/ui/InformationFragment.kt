/*
 * Fills the information screen: it inflates fragment_info, appends a version string to the version
 * label, hides the third bullet for two brand ids and, when stored preferences hold one, shows a
 * member ID. AppConfig.showMemberShipId chooses whether the member ID comes from memberId or
 * localMemberId.
 */
package com.talrador.mobilesecurity.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.AppConfig

class InformationFragment : Fragment() {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Get and set the application version
        val versionText = requireView().findViewById<View>(R.id.appinfo_version_text) as TextView
        // append keeps the label text from the layout, so a label of Version becomes Version:
        // 2.7.0.
        versionText.append(": 2.7.0")

        val ctx: Context = context!!
        val prefs = PrefManager.getInstance(ctx)
        val brandId = prefs.dynamicBrandId

        // Hide the third bullet for some brands
        if (brandId.equals("eausa", ignoreCase = true)
                || prefs.dynamicBrandId.equals("ea_generic_gl", ignoreCase = true)) {
            requireView()
                    .findViewById<RelativeLayout>(R.id.about_bullet3)
                    .visibility = View.GONE
        }

        // Show the member ID, if there is one
        val resId = resources.getIdentifier(
                "membership_id_text",
                "id",
                resources.getResourcePackageName(R.layout.fragment_info)
                )
        val textView = view.findViewById<View>(resId) as TextView
        if (AppConfig.instance.showMemberShipId) {
            val memberId = prefs.memberId
            // With a null or empty ID the text view keeps the visibility set by the layout.
            if (!memberId.isNullOrEmpty()) {
                textView.visibility = View.VISIBLE
                textView.append(": $memberId")
            }
        } else {
            val localMemberId = prefs.localMemberId
            if (!localMemberId.isNullOrEmpty()) {
                textView.visibility = View.VISIBLE
                textView.append(": " + prefs.localMemberId)
            }
        }
    }
}
