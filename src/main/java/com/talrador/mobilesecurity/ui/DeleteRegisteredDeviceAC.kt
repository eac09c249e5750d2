/*
 * Shows the registered-devices list with the shared header and footer hidden. The
 * device_list_string extra from the launching intent is passed through unchanged as an argument to
 * RegisteredDevicesFragment. The header and footer are hidden again after each resume.
 */
package com.talrador.mobilesecurity.ui

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.framework.MSBaseActivity

class DeleteRegisteredDeviceAC : MSBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bundle is rebuilt on every create, so a reused fragment also gets the current
        // intent's list; a missing extra is stored as null.
        val bundle = Bundle()

        val deviceListString = intent.getStringExtra("device_list_string")

        bundle.putString("device_list_string", deviceListString)

        var registeredDevicesFragment: Fragment? =
            supportFragmentManager.findFragmentByTag("registered_devices_frag")

        // The tag lookup lets a fragment restored after recreation be reused instead of adding a
        // duplicate.
        if (registeredDevicesFragment == null) {
            // Frag is null create a new instance of RegisteredDevicesFragment
            Log.d("FRAGMENT", "Frag is null, createing a new instance")
            registeredDevicesFragment = RegisteredDevicesFragment()
            registeredDevicesFragment.arguments = bundle
            supportFragmentManager.beginTransaction()
                .add(R.id.mainFragmentLayout, registeredDevicesFragment, "registered_devices_frag")
                .commitAllowingStateLoss()
        } else {
            // Frag already exists, update its arguments and replace it into the layout
            Log.d("FRAGMENT", "Frag is null, replacing a new instance")
            registeredDevicesFragment.arguments = bundle
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.mainFragmentLayout,
                    registeredDevicesFragment,
                    "registered_devices_frag"
                )
                .commitAllowingStateLoss()
        }
    }

    override fun onPostResume() {
        super.onPostResume()

        // Hiding in onPostResume runs after onResume has fully completed.
        hideHeader()
        hideFooter()
    }
}
