/*
 * Shows a list of RegisteredDevice rows, each with its OS and version plus its label, and tracks
 * one tapped row. A tap stores the row's position in checkedPosition and calls
 * notifyDataSetChanged. getItemViewType then reports the selected type for that row, so
 * onCreateViewHolder inflates the selected layout for it. Finally the listener, if one was given,
 * receives the item.
 */
package com.talrador.mobilesecurity.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.register.model.RegisteredDevice

/**
 * [RecyclerView.Adapter] that can display a [RegisteredDevice] and makes a call to the
 * specified [OnListFragmentInteractionListener].
 */
class RegisteredDevicesRecyclerViewAdapter(
    private val mValues: List<RegisteredDevice>,
    private val mListener: RegisteredDevicesFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<RegisteredDevicesRecyclerViewAdapter.ViewHolder>() {
    /**
     * Position of the tapped row; -1 matches no position, so every row uses the unselected layout
     * until the first tap.
     */
    private var checkedPosition = -1
    private val UNSELECTED_DEVICETYPE = 1
    private val SELECTED_DEVICETYPE = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType comes from getItemViewType; any value other than UNSELECTED_DEVICETYPE gets the
        // selected layout.
        val view = if(viewType==UNSELECTED_DEVICETYPE)
                LayoutInflater.from(parent.context)
                .inflate(R.layout.registered_device_item, parent, false)
        else
            LayoutInflater.from(parent.context)
                .inflate(R.layout.registered_device_item_selected, parent, false)
        return ViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {

        return if (checkedPosition == position) {
            SELECTED_DEVICETYPE

        } else {
            UNSELECTED_DEVICETYPE
        }

    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        // Joins the two fields with a single space between them.
        holder.mOSVersionTextView.text = item.operatingSystem+" "+item.version
        holder.mDeviceNameTextView.text = item.label
        holder. mView.setOnClickListener {
            checkedPosition = position
            // Rebinds every row so both the old and the new selection switch view type; tapping
            // the already selected row keeps it selected.
            notifyDataSetChanged()
            mListener?.onListFragmentInteraction(item)
        }

    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mOSVersionTextView: TextView = mView.findViewById(R.id.registeredDeviceOSVersionTextView)
        val mDeviceNameTextView: TextView = mView.findViewById(R.id.registeredDeviceNameTextView)

        override fun toString(): String {
            return super.toString() + " '" + mOSVersionTextView.text + "'"
        }
    }


}
