/*
 * Shows an error screen whose message depends on an integer code in the fragment arguments. For
 * the play service update code it sets the update message and reveals the update button; any other
 * code, or no arguments, shows the general message. Tapping the button reads a second argument and
 * asks GoogleApiAvailability for a resolution PendingIntent, which it sends if one is returned.
 */
package com.talrador.mobilesecurity.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.gms.common.GoogleApiAvailability
import com.talrador.mobilesecurity.R

/**
 * A simple [Fragment] subclass.
 */
class SafetyNetErrorFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_safteynet_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no arguments this is null, and with a missing key it is SAFETYNET_UNKNOWN_ERROR;
        // either way the else branch runs.
        val safetyNetErrorCode: Int? = arguments?.getInt(SAFETYNET_ERROR_KEY, SAFETYNET_UNKNOWN_ERROR)

        when(safetyNetErrorCode){
            SAFETYNET_PLAY_SERVICE_UPDATED_NEEDED -> {
                view.findViewById<TextView>(R.id.tvSafteynetErrorMessage).text = getString(R.string._SafteyNetPlayServiceUpdateNeeded_);
                view.findViewById<Button>(R.id.btnUpdatePlayService).visibility = View.VISIBLE;
            }
            else -> {
                view.findViewById<TextView>(R.id.tvSafteynetErrorMessage).text = getString(R.string._SafteyNetErrorMessage_);
            }
        }


        // The listener is attached in both cases, but only the update branch makes the button
        // visible.
        view.findViewById<Button>(R.id.btnUpdatePlayService).setOnClickListener {
            // getInt without a default returns 0 for a missing key, so the let block runs whenever
            // arguments exist; a null PendingIntent skips send.
            val safetyNetPlayServiceErrorCode: Int? = arguments?.getInt(SAFETYNET_PLAY_SERVICE_ERROR_KEY)
            safetyNetPlayServiceErrorCode?.let {
                val googleApi = GoogleApiAvailability.getInstance();
                googleApi.getErrorResolutionPendingIntent(requireActivity(), safetyNetPlayServiceErrorCode, 12321)?.send();
            }

        }
    }

    /**
     * Keys and codes that callers put in the arguments bundle before showing this fragment.
     */
    companion object{
        const val SAFETYNET_ERROR_KEY: String = "safteynet_error_key";
        const val SAFETYNET_PLAY_SERVICE_ERROR_KEY: String = "safteynet_play_service_error_key";
        const val SAFETYNET_PLAY_SERVICE_UPDATED_NEEDED: Int = 1001;
        const val SAFETYNET_UNKNOWN_ERROR: Int = 1002;
    }
}
