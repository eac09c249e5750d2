/*
 * Reveals up to two warning panels and never hides either. The certificate warning shows when
 * AppConfig simulates a certificate failure or mobileCertOk is false. The root warning shows when
 * root is simulated or deviceRooted is true.
 */
package com.talrador.mobilesecurity.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.AppConfig

/**
 * A simple [Fragment] subclass.
 */
class SecurityWarningFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_security_warning, container, false);



    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val appConfig = AppConfig.instance
        // context!! throws if the fragment is detached; it is attached during onViewCreated.
        val prefManager = PrefManager.getInstance(context!!);

        if(appConfig.certificateFailureSimulated || !prefManager.mobileCertOk )
        {
            requireView().findViewById<LinearLayout>(R.id.certificateErrorWarning).visibility = View.VISIBLE;
        }

        if(appConfig.deviceRootSimulated || prefManager.deviceRooted)
        {
            requireView().findViewById<LinearLayout>(R.id.rootDetectedWarning).visibility = View.VISIBLE;
        }

    }
}
