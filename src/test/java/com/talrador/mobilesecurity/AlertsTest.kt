package com.talrador.mobilesecurity

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.talrador.mobilesecurity.android.Alerts
import com.talrador.mobilesecurity.android.DialogPositiveClickListener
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
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun anAlertShowsItsTextsAndCallsItsListener() {
        var pressed = false
        Alerts.showAlert(activity, "Message", "Title", positiveText = "Go",
            dialogPositiveClickListener = object : DialogPositiveClickListener { override fun onPositiveClick() { pressed = true } })
        idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog
        assertEquals("Message", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("Go", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(pressed)
    }

    @Test
    fun theProgressDialogShowsAgainAfterItWasHidden() {
        Alerts.hideProgress() // nothing shown yet: no effect
        for (message in listOf("Loading", "Again")) {
            Alerts.showProgress(activity, message)
            idle()
            assertTrue(ProgressDialogFragment.dialog!!.isShowing)
            assertEquals(message, ProgressDialogFragment.dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
            Alerts.hideProgress()
            idle()
            assertFalse(ProgressDialogFragment.isAdded)
        }
    }
}
