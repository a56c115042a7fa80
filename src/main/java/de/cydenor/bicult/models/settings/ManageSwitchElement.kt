/*
 * Carries a switch's identifying data between Android components as a Parcelable. writeToParcel
 * and createFromParcel must keep exactly the same field order, or the values end up in the wrong
 * fields.
 */
package de.cydenor.bicult.models.settings

import android.os.Parcel
import android.os.Parcelable

data class ManageSwitchElement(
    var serialNumber: String,
    var manufacturer: String,
    var sourceAddress: ByteArray,
    var securityKey: String,
    var orderingCode: String,
    var stepCodeAndRevision: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serialNumber)
        parcel.writeString(manufacturer)
        // The array is written together with its length, so createByteArray on read restores an
        // array of the same size.
        parcel.writeByteArray(sourceAddress)
        parcel.writeString(securityKey)
        parcel.writeString(orderingCode)
        parcel.writeString(stepCodeAndRevision)
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ManageSwitchElement> {
        /**
         * Reads the fields in the order writeToParcel wrote them. Because of the !! operators, a
         * null string or array in the parcel throws a NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): ManageSwitchElement {
            return ManageSwitchElement(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.createByteArray()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ManageSwitchElement?> {
            return arrayOfNulls(size)
        }
    }
}
