/*
 * Lets the user pick one registered device to replace when the device limit is reached. The list
 * arrives as an XML string argument, is parsed into RegisteredDevice objects and shown in a
 * RecyclerView; tapping a row stores it and enables the replace button. Replace opens a
 * confirmation dialog whose positive click returns the chosen device's fields to the calling
 * activity with RESULT_OK, while cancel returns RESULT_CANCELED.
 */
package com.talrador.mobilesecurity.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.Alerts
import com.talrador.mobilesecurity.android.DialogNegativeClickListener
import com.talrador.mobilesecurity.android.DialogPositiveClickListener
import com.talrador.mobilesecurity.register.model.RegisteredDevice
import java.io.StringReader
import java.util.ArrayList
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * A fragment listing the registered devices, letting the user pick one to replace.
 */
class RegisteredDevicesFragment : Fragment(), DialogPositiveClickListener, DialogNegativeClickListener {
    private var columnCount = 1
    /**
     * The adapter calls this when a row is tapped; the latest tap wins, and registeredDevice is
     * only assigned here.
     */
    private var listener: OnListFragmentInteractionListener? = object : OnListFragmentInteractionListener {
        override fun onListFragmentInteraction(item: RegisteredDevice) {
            registeredDevice = item
            val btn = requireView().findViewById<Button>(R.id.buttonReplace)
            btn.isEnabled = true
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_registered_devices_list, container, false)
    }

    /**
     * The device_list_string argument is required: without it the !! throws before any view is set
     * up. A parse failure gives an empty list rather than an error.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Unpack the arguments
        val deviceListStr = arguments?.getString("device_list_string")!!

        // Parse the XML into our list
        val devices: ArrayList<RegisteredDevice> = parseRegisterXML(deviceListStr)

        // Set the adapter
        val registeredDevicesListView = requireView().findViewById<RecyclerView>(R.id.registeredDevicesListView)
        registeredDevicesListView.layoutManager = LinearLayoutManager(registeredDevicesListView.context)
        registeredDevicesListView.adapter = RegisteredDevicesRecyclerViewAdapter(devices, listener)

        // Replace does not act directly; it asks for confirmation first, and only the dialog's
        // positive button reaches replaceDevice.
        requireView().findViewById<Button>(R.id.buttonReplace).setOnClickListener{
            confirmReplace()
        }

        requireView().findViewById<Button>(R.id.buttonCancel).setOnClickListener{
            // Return to the registration failed, this isn't clean
            activity?.setResult(Activity.RESULT_CANCELED)
            activity?.finish()

        }

        // Setup a warning for the user
        Alerts.showAlert(requireActivity(), getString(R.string._DeviceLimitReachedWarning_))
    }

    /**
     * The fragment is passed as the dialog's click listener, so its onPositiveClick and
     * onNegativeClick receive the user's choice; activity!! requires the fragment to be attached.
     */
    private fun confirmReplace() {
        Alerts.showAlert(
                activity!!,
                getString(R.string._ReplaceDeviceConfirm_),
                null,
                resources.getString(R.string._ReplaceButton_),
                null,
                resources.getString(R.string._CancelText_),
                this@RegisteredDevicesFragment,
                null,
                this@RegisteredDevicesFragment
        )
    }

    /**
     * Requires a row to have been chosen, since reading the lateinit registeredDevice before any
     * selection throws. The extras device_id, device_label, device_hwid and device_brand carry
     * internalId, label, deviceId and brand.
     */
    private fun replaceDevice() {
        // Send the necessary data back to the other activity
        val intent = Intent();
        intent.putExtra("device_id", registeredDevice.internalId)
        intent.putExtra("device_label", registeredDevice.label)
        intent.putExtra("device_hwid", registeredDevice.deviceId)
        intent.putExtra("device_brand", registeredDevice.brand)
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Callback for a device being selected in the list.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: RegisteredDevice)
    }

    /**
     * Walks the pull-parser events and builds one device per phone element: attributes are
     * captured at the start tag and name takes the most recent text event. For example <phone
     * label="Work" os="android" version="12" hwid="h1" brand="b">Pixel</phone> yields a device
     * built from those attributes with Pixel as its name.
     */
    private fun parseRegisterXML(registerXmlStr: String): ArrayList<RegisteredDevice> {
        val regDevices = ArrayList<RegisteredDevice>()

        try {
            // Iterate over the XML and parse
            val factory = XmlPullParserFactory.newInstance()
            val parser: XmlPullParser = factory.newPullParser()
            parser.setInput(StringReader(registerXmlStr))

            // Read the xml data
            var eventType: Int = parser.getEventType()

            var label: String? = null
            var os: String? = null
            var version: String? = null
            var name: String? = null
            var hwid: String? = null
            var brand: String? = null

            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> if (parser.getName() == "phone") {
                        // New phone identifier
                        label = parser.getAttributeValue(null, "label")
                        os = parser.getAttributeValue(null, "os")
                        version = parser.getAttributeValue(null, "version")
                        hwid = parser.getAttributeValue(null, "hwid")
                        brand = parser.getAttributeValue(null, "brand")
                        // Resetting name means a phone with no text, such as a self-closing phone
                        // element, reaches its end tag with name null and is skipped instead of
                        // reusing the previous phone's name.
                        name = null
                    }
                    XmlPullParser.TEXT -> name = parser.getText()
                    XmlPullParser.END_TAG -> if (parser.getName() == "phone") {
                        // Save what we've parsed so far to the list
                        if (label != null && name != null) {
                            // A phone missing os, version, hwid or brand throws here; the catch
                            // below then ends parsing, and only devices added before it are
                            // returned.
                            regDevices.add(RegisteredDevice(label, os!!, version!!, name, hwid!!, brand!!))
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            // Parsing error
        }

        return regDevices
    }

    /**
     * Set only by the list listener and read only by replaceDevice.
     */
    private lateinit var registeredDevice : RegisteredDevice

    override fun onPositiveClick() {
        replaceDevice();
    }

    override fun onNegativeClick() {
        // nothing to do
    }
}
