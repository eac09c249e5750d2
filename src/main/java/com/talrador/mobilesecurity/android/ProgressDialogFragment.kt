/*
 * Builds an AlertDialog holding a spinner and the message stored under ALERT_MESSAGE_KEY in its
 * arguments. Being a Kotlin object, it is one shared instance.
 */
package com.talrador.mobilesecurity.android

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.talrador.mobilesecurity.android.Alerts.Companion.ALERT_MESSAGE_KEY

/**
 * The one progress dialog that Alerts.showProgress shows and hideProgress dismisses.
 */
object ProgressDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireActivity())
            .setMessage(arguments?.getString(ALERT_MESSAGE_KEY))
            .setView(ProgressBar(requireActivity()))
            .create()

    override fun dismiss() {
        // Skipped when the fragment is not added, so hiding without a shown dialog does nothing.
        if (isAdded) super.dismiss()
    }
}
