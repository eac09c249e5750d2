/*
 * Holds six text fields describing one registered device and lets Android pass it between
 * components as a Parcelable. writeToParcel writes the fields in declaration order, and the parcel
 * constructor reads them back in that same order, so both must change together.
 */
package com.talrador.mobilesecurity.register.model

import android.os.Parcel
import android.os.Parcelable

data class RegisteredDevice(val label: String,
                            val operatingSystem: String,
                            val version: String,
                            val internalId: String,
                            val deviceId: String,
                            val brand: String) : Parcelable {

    /**
     * Android finds the creator of a Parcelable through a static field named CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<RegisteredDevice> {
        override fun createFromParcel(parcel: Parcel): RegisteredDevice {
            return RegisteredDevice(parcel)
        }

        override fun newArray(size: Int): Array<RegisteredDevice?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Each read is asserted non-null, so a parcel holding a null string throws instead of
     * producing a device.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(label)
        parcel.writeString(operatingSystem)
        parcel.writeString(version)
        parcel.writeString(internalId)
        parcel.writeString(deviceId)
        parcel.writeString(brand)
    }

    override fun describeContents(): Int {
        return 0
    }

}
