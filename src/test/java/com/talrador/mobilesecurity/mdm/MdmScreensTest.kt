/*
 * Walks the device-management screens with Robolectric shadows in place of the system services. It
 * covers EulaAC decline and accept, and SelectServicesAC's chain of device admin request, passcode
 * screen, service start and Dashboard. It also covers the stop and uninstall paths and
 * BootReceiver. Activity results are fed back through the shadow's receiveResult, and the admin
 * state is set directly on the shadowed DevicePolicyManager before each step that depends on it.
 * The boot test uses reflection to replace MobileSecurityAppConfig's static instance field with a
 * subclass whose servicesRequired returns true, and restores the original instance afterwards.
 */
package com.talrador.mobilesecurity.mdm

import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.config.MobileSecurityAppConfig
import com.talrador.mobilesecurity.ui.Dashboard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MdmScreensTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The admin component that the screens ask to activate and that the uninstall path removes.
     */
    private val admin = ComponentName(context, DeviceAdminManager::class.java)
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    private fun click(activity: Activity, id: Int) = activity.findViewById<Button>(id).performClick()

    /**
     * With registration true the intent carries registration=success, which the later Dashboard
     * launch is expected to pass on.
     */
    private fun servicesScreen(registration: Boolean = true) = Robolectric.buildActivity(SelectServicesAC::class.java,
            Intent(context, SelectServicesAC::class.java).apply { if (registration) putExtra("registration", "success") }).setup().get()

    @Test
    fun eulaDeclineShowsTheMessageAndAcceptGoesOnToSelectServices() {
        // The registration extra here is "x", yet accept passes on "success", so the forwarded
        // value does not come from this extra.
        val eula = Robolectric.buildActivity(EulaAC::class.java, Intent(context, EulaAC::class.java).putExtra("registration", "x")).setup().get()
        click(eula, R.id.rejectButton)
        // Drains the main looper before reading the latest dialog, so the decline message has been
        // shown.
        shadowOf(Looper.getMainLooper()).idle()
        val declined = context.getString(R.string._DeclineSelected_)
        assertEquals(declined, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(eula.isFinishing)

        click(eula, R.id.acceptButton)
        val next = shadowOf(eula).nextStartedActivity
        assertEquals(SelectServicesAC::class.java.name, next.component!!.className)
        assertEquals("success", next.getStringExtra("registration"))
        // The acceptance is recorded in the shared MobileSecurityAppConfig instance.
        assertTrue(MobileSecurityAppConfig.getInstance().isEulaAccepted)
        assertTrue(eula.isFinishing)
    }

    @Test
    fun eulaAcceptWithAdminAlreadyActiveOnlyCloses() {
        // With the admin already active, accept finishes the screen without opening
        // SelectServicesAC.
        shadowOf(dpm).setActiveAdmin(admin)
        val eula = Robolectric.buildActivity(EulaAC::class.java).setup().get()
        click(eula, R.id.acceptButton)
        assertNull(shadowOf(eula).nextStartedActivity)
        assertTrue(eula.isFinishing)
    }

    @Test
    fun selectServicesAsksForAdminThenPasscodeThenStartsTheServiceAndStopServicesStopsIt() {
        val screen = servicesScreen()
        val shadow = shadowOf(screen)
        screen.findViewById<CheckBox>(R.id.servicesCheckbox).isChecked = true
        // The admin is not active yet, so Start first asks for it through ACTION_ADD_DEVICE_ADMIN.
        click(screen, R.id.startButton)
        val adminRequest = shadow.nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminRequest.intent.action)
        assertEquals(admin, adminRequest.intent.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))

        // The admin is made active on the shadow before RESULT_OK is delivered, matching the state
        // the system would leave after approval.
        shadowOf(dpm).setActiveAdmin(admin)
        shadow.receiveResult(adminRequest.intent, Activity.RESULT_OK, null)
        val passcodeRequest = shadow.nextStartedActivityForResult
        assertEquals(DevicePasswordAC::class.java.name, passcodeRequest.intent.component!!.className)

        // A saved passcode starts MyService and opens the Dashboard for result, after which the
        // screen finishes.
        shadow.receiveResult(passcodeRequest.intent, Activity.RESULT_OK, null)
        assertEquals(MyService::class.java.name, shadow.nextStartedService.component!!.className)
        val dashboard = shadow.nextStartedActivityForResult.intent
        assertEquals(Dashboard::class.java.name, dashboard.component!!.className)
        assertEquals("success", dashboard.getStringExtra("registration"))
        assertTrue(screen.isFinishing)

        // Back on the screen, Start with the box unticked asks to stop the services.
        val again = servicesScreen()
        again.findViewById<CheckBox>(R.id.servicesCheckbox).isChecked = false
        click(again, R.id.startButton)
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(context.getString(R.string._StopServicesConfirm_), shadowOf(confirm).message)
        // The positive button confirms the stop. The stopped service shows up only after the main
        // looper is drained.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MyService::class.java.name, shadowOf(again).nextStoppedService.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun selectServicesRefusalsKeepTheServicesOff() {
        // This screen is built without the registration extra.
        val screen = servicesScreen(registration = false)
        val shadow = shadowOf(screen)
        val checkbox = screen.findViewById<CheckBox>(R.id.servicesCheckbox)
        // Admin refused: the stop confirmation; Cancel leaves the screen open.
        checkbox.isChecked = true
        click(screen, R.id.startButton)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // The negative button stops nothing and leaves the screen open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertNull(shadow.nextStoppedService)
        assertFalse(screen.isFinishing)
        // Passcode not saved: the service is stopped, nothing else opens.
        shadowOf(dpm).setActiveAdmin(admin)
        // The second Start, with the admin now active, goes straight to the passcode request,
        // which is then cancelled.
        click(screen, R.id.startButton)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(MyService::class.java.name, shadow.nextStoppedService.component!!.className)
        assertNull(shadow.nextStartedService)
        // Cancelling the passcode leaves no service started and no Dashboard opened.
        assertNull(shadow.nextStartedActivityForResult)
    }

    @Test
    fun selectServicesWithActiveAdminGoesStraightToPasscodeAndUninstallRemovesAdminAndThisApp() {
        shadowOf(dpm).setActiveAdmin(admin)
        val screen = servicesScreen()
        screen.findViewById<CheckBox>(R.id.servicesCheckbox).isChecked = true
        click(screen, R.id.startButton)
        assertEquals(DevicePasswordAC::class.java.name, shadowOf(screen).nextStartedActivityForResult.intent.component!!.className)

        // Uninstall deactivates the admin and then starts ACTION_DELETE for the app's own package.
        click(screen, R.id.uninstallButton)
        assertFalse(dpm.isAdminActive(admin))
        val delete = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:" + context.packageName, delete.dataString)
    }

    @Test
    fun bootStartsTheServiceOnlyWhenServicesAreRequiredAndSelected() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Marking services as selected leaves servicesRequired as the only thing that decides the
        // first boot.
        MobileSecurityAppConfig.getInstance().servicesSelected(true)
        BootReceiver().onReceive(context, boot)   // this build: servicesRequired() is false
        assertNull(app.nextStartedService)

        // The singleton sits in a private static field named instance. The field is made
        // accessible and the original value is kept so it can be restored in finally.
        val field = MobileSecurityAppConfig::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val built = field.get(null)
        try {
            // An anonymous subclass that overrides only servicesRequired. It is given the app
            // context before being installed as the instance.
            val requiring = object : MobileSecurityAppConfig() { override fun servicesRequired() = true }
            requiring.setAppContext(context)
            field.set(null, requiring)
            BootReceiver().onReceive(context, boot)
            assertEquals(MyService::class.java.name, app.nextStartedService.component!!.className)
            // With services still required but deselected, boot starts nothing.
            requiring.servicesSelected(false)
            BootReceiver().onReceive(context, boot)
            assertNull(app.nextStartedService)
        } finally {
            // The field is static and shared by later tests, so the original instance is restored
            // even if the test fails.
            field.set(null, built)
        }
    }
}
