/*
 * Static helpers that put up modal dialogs on a FragmentActivity. showAlert packs its texts into
 * an argument Bundle under the keys below and hands the click listeners directly to a new
 * ErrorDialogFragment. showProgress and hideProgress drive ProgressDialogFragment through calls on
 * that name itself rather than on a new instance. Before each show, any fragment already holding
 * the same tag is removed in the same transaction, so a repeated call replaces the earlier dialog
 * instead of stacking another.
 */
package com.talrador.mobilesecurity.android

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

class Alerts {
    companion object {

        /**
         * Key used to save incoming alert message
         */
        const val ALERT_MESSAGE_KEY = "ALERT_MESSAGE"


        /**
         * Key used to save incoming alert title
         */
        const val ALERT_TITLE_KEY = "ALERT_TITLE"

        /**
         * Key used to save incoming alert positive button text
         */
        const val ALERT_POSITIVE_TEXT_KEY = "ALERT_POSITIVE_TEXT"

        /**
         * Key used to save incoming alert neutral button text
         */
        const val ALERT_NEUTRAL_TEXT_KEY = "ALERT_NEUTRAL_TEXT"

        /**
         * Key used to save incoming alert negative button text
         */
        const val ALERT_NEGATIVE_TEXT_KEY = "ALERT_ALERT_NEGATIVE_TEXT"

        fun showAlert(
            context: FragmentActivity,
            message: String,
            title: String? = null,
            positiveText: String = "Ok",
            neutralText: String? = null,
            negativeText: String? = null,
            dialogPositiveClickListener: DialogPositiveClickListener? = null,
            dialogNeutralClickListener: DialogNeutralClickListener? = null,
            dialogNegativeClickListener: DialogNegativeClickListener? = null

        ) {
            val newFragment = ErrorDialogFragment()
             val args = Bundle()
            // These key strings must equal the private copies in ErrorDialogFragment, which reads
            // them back; a null title or button text is stored as null.
            args.putString(ALERT_MESSAGE_KEY, message)
            args.putString(ALERT_TITLE_KEY, title)
            args.putString(ALERT_POSITIVE_TEXT_KEY, positiveText)
            args.putString(ALERT_NEUTRAL_TEXT_KEY, neutralText)
            args.putString(ALERT_NEGATIVE_TEXT_KEY, negativeText)
            newFragment.arguments = args
            // Listeners go on properties rather than into the Bundle, so they are not part of the
            // saved arguments.
            newFragment.dialogPositiveClickListener = dialogPositiveClickListener
            newFragment.dialogNeutralClickListener = dialogNeutralClickListener
            newFragment.dialogNegativeClickListener = dialogNegativeClickListener

            val ft = context.supportFragmentManager.beginTransaction()
            val prev = context.supportFragmentManager.findFragmentByTag("dialog")
            if (prev != null) {
                ft.remove(prev)
            }
            // Being non-cancelable, the dialog ignores back presses and outside taps; only a
            // button click closes it.
            newFragment.isCancelable = false
            newFragment.show(ft, "dialog")
           }

        fun showProgress(context: FragmentActivity, message: String) {
            val bundle = Bundle()
            bundle.putString(ALERT_MESSAGE_KEY, message)
            ProgressDialogFragment.setArguments(bundle)
            val ft = context.supportFragmentManager.beginTransaction()
            val prev = context.supportFragmentManager.findFragmentByTag("progress_dialog")
            if (prev != null) {
                ft.remove(prev)
            }
            ProgressDialogFragment.setCancelable(false)
            ProgressDialogFragment.show(ft, "progress_dialog")
        }

        /**
         * Takes no activity: it dismisses ProgressDialogFragment directly, the same target that
         * showProgress showed.
         */
        fun hideProgress() {
            ProgressDialogFragment.dismiss()
        }
    }



}
