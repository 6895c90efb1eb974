/*
 * Carries a count and an amount as a data class that can be sent between Android components as a
 * Parcelable.
 */
package com.torbevo.bl.beans

import android.os.Parcel
import android.os.Parcelable

data class NewUserSub(val times: Int, val subMoney: Float) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readFloat()
    )

    /**
     * The int is written before the float, the same order the Parcel constructor reads them back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(times)
        parcel.writeFloat(subMoney)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NewUserSub> {
        override fun createFromParcel(parcel: Parcel): NewUserSub {
            return NewUserSub(parcel)
        }

        override fun newArray(size: Int): Array<NewUserSub?> {
            return arrayOfNulls(size)
        }
    }
}
