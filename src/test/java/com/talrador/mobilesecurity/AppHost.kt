package com.talrador.mobilesecurity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talrador.standin.mobile.MobileServerStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The app's host for the README's start command (not a test: its name does not end in Test).
 * It launches the activity that the manifest's MAIN/LAUNCHER intent resolves to, as Android
 * does, follows each activity it starts to the screen reached, and prints that screen and the
 * texts it shows. The licence-server stand-in runs meanwhile, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        val server = MobileServerStandIn()
        println("Licence-server stand-in: ${server.startAndPoint()}")
        try { launch() } finally { server.stop() }
    }

    private fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The intent is nullable because the loop below ends when no further activity is started.
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.resolveActivity(intent!!, 0) ?: error("the manifest declares no launcher activity")
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)
        var activity: Activity? = null
        var steps = 0
        // Capped at 10 steps so screens that keep starting each other still end the run.
        while (intent != null && steps++ < 10) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            // Idling lets posted work start the next activity.
            shadowOf(Looper.getMainLooper()).idle()
            println("Started ${cls.name}" + if (activity.isFinishing) " (finished)" else "")
            // A null intent ends the loop, and activity keeps the last screen started.
            intent = shadowOf(activity).nextStartedActivity
        }
        println("Screen reached: ${activity!!.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
        // The latest dialog may already be dismissed, so it is printed only while it is showing.
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("Dialog shown:")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
    }

    /** Texts of the shown views, in layout order; an empty field shows its hint. */
    private fun texts(view: View): List<String> {
        // A hidden view hides all of its children as well.
        if (!view.isShown) return emptyList()
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        if (view !is TextView) return emptyList()
        // The hint is bracketed to tell it apart from typed text.
        val text = if (view.text.isNullOrEmpty()) view.hint?.let { "[$it]" } else view.text
        // Blank texts are dropped.
        return listOfNotNull(text?.toString()?.takeIf { it.isNotBlank() })
    }
}
