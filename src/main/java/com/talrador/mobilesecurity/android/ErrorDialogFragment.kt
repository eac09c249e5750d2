/*
 * Shows an alert dialog built from texts passed as fragment arguments, with up to three buttons
 * that forward clicks to optional listener properties. Alerts.showAlert fills the arguments and
 * listeners before showing it. onCreateDialog reads the texts from the arguments on first creation
 * and from the saved-state Bundle afterwards, and onSaveInstanceState writes the same five keys
 * back. The texts survive recreation through the Bundle, while the listeners depend on the
 * retained instance.
 */
package com.talrador.mobilesecurity.android

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class ErrorDialogFragment : DialogFragment() {
    /**
     * Alert message to display
     */
    private var mMessage: String? = null

    /**
     * Alert title to display
     */
    private var mTitle: String? = null

    /**
     * Custom positive button text to be displayed
     */
    private var mPositiveText: String? = null

    /**
     * Custom Neutral button text to be displayed
     */
    private var mNeutralText: String? = null

    /**
     * Custom Negative button text to be displayed
     */
    private var mNegativeText: String? = null
    /**
     * Listeners are plain properties that no Bundle stores; when one is null, its button only
     * closes the dialog.
     */
    var dialogPositiveClickListener: DialogPositiveClickListener? = null
    var dialogNeutralClickListener: DialogNeutralClickListener? = null
    var dialogNegativeClickListener: DialogNegativeClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps the listener properties across configuration changes,
        // because onSaveInstanceState does not write them; a recreated dialog without it would
        // have no callbacks.
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = checkNotNull(activity) { "Activity cannot be null" }
        val builder = AlertDialog.Builder(activity)
        // A non-null savedInstanceState means the dialog is being recreated, so saved texts take
        // precedence over the arguments; after a rotation, for example, the title comes from the
        // ALERT_TITLE entry written in onSaveInstanceState.
        mMessage = if (savedInstanceState == null) {
            arguments?.getString(ALERT_MESSAGE_KEY)
        } else {
            savedInstanceState.getString(ALERT_MESSAGE_KEY)
        }
        mTitle = if (savedInstanceState == null) {
            arguments?.getString(ALERT_TITLE_KEY)
        } else {
            savedInstanceState.getString(ALERT_TITLE_KEY)
        }
        mPositiveText = if (savedInstanceState == null) {
            arguments?.getString(ALERT_POSITIVE_TEXT_KEY)
        } else {
            savedInstanceState.getString(ALERT_POSITIVE_TEXT_KEY)
        }
        mNeutralText = if (savedInstanceState == null) {
            arguments?.getString(ALERT_NEUTRAL_TEXT_KEY)
        } else {
            savedInstanceState.getString(ALERT_NEUTRAL_TEXT_KEY)
        }
        mNegativeText = if (savedInstanceState == null) {
            arguments?.getString(ALERT_NEGATIVE_TEXT_KEY)
        } else {
            savedInstanceState.getString(ALERT_NEGATIVE_TEXT_KEY)
        }
        // Null texts pass directly into the builder, and the AlertDialog shows no button whose
        // text is null or empty, so the default null neutral and negative texts from
        // Alerts.showAlert leave only the positive button.
        builder.setTitle(mTitle)
            .setMessage(mMessage)
                .setPositiveButton(mPositiveText, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // The listener property is read at click time, not when the dialog is built,
                    // so a listener assigned after creation still receives the click.
                    if (dialogPositiveClickListener != null) {
                        dialogPositiveClickListener!!.onPositiveClick()
                    }
                }
            })
                .setNeutralButton(mNeutralText, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        if (dialogNeutralClickListener != null) {
                            dialogNeutralClickListener!!.onNeutralClick()
                        }
                    }

                })
                .setNegativeButton(mNegativeText, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        if (dialogNegativeClickListener != null) {
                            dialogNegativeClickListener!!.onNegativeClick()
                        }
                    }

                })

        return builder.create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ALERT_MESSAGE_KEY, mMessage)
        outState.putString(ALERT_TITLE_KEY, mTitle)
        outState.putString(ALERT_POSITIVE_TEXT_KEY, mPositiveText)
        outState.putString(ALERT_NEUTRAL_TEXT_KEY, mNeutralText)
        outState.putString(ALERT_NEGATIVE_TEXT_KEY, mNegativeText)
    }

    /**
     * These private keys repeat the public ones in Alerts and must keep the same strings, since
     * the arguments written there are read here.
     */
    companion object {
        /**
         * Key used to save incoming alert message
         */
        private const val ALERT_MESSAGE_KEY = "ALERT_MESSAGE"

        /**
         * Key used to save incoming alert title
         */
        private const val ALERT_TITLE_KEY = "ALERT_TITLE"

        /**
         * Key used to save incoming alert positive button text
         */
        private const val ALERT_POSITIVE_TEXT_KEY = "ALERT_POSITIVE_TEXT"

        /**
         * Key used to save incoming alert neutral button text
         */
        private const val ALERT_NEUTRAL_TEXT_KEY = "ALERT_NEUTRAL_TEXT"

        /**
         * Key used to save incoming alert negative button text
         */
        private const val ALERT_NEGATIVE_TEXT_KEY = "ALERT_ALERT_NEGATIVE_TEXT"

    }
}
