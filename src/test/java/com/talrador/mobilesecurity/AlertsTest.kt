/*
 * Checks that the progress dialog from Alerts can be shown, hidden and shown again on one
 * Robolectric activity. Each show or hide is followed by idling the main looper, so the queued
 * work has run before the dialog's state is read through ProgressDialogFragment's static members.
 */
package com.talrador.mobilesecurity

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.talrador.mobilesecurity.android.Alerts
import com.talrador.mobilesecurity.android.ProgressDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Runs every task queued on the main looper; without it, the show and hide calls would not yet
     * have taken effect when the assertions read the dialog.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun theProgressDialogShowsAgainAfterItWasHidden() {
        Alerts.hideProgress() // nothing shown yet: no effect
        for (message in listOf("Loading", "Again")) {
            Alerts.showProgress(activity, message)
            idle()
            assertTrue(ProgressDialogFragment.dialog!!.isShowing)
            // The text is read from the view with id android.R.id.message, so the second pass
            // checks that "Again", not "Loading", is shown.
            assertEquals(message, ProgressDialogFragment.dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
            Alerts.hideProgress()
            idle()
            // The loop's second pass shows the dialog again from this removed state.
            assertFalse(ProgressDialogFragment.isAdded)
        }
    }
}
