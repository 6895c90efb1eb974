/*
 * Parcelable totals holding the summed price, the original price and the item count. The parcel
 * constructor must read in the same order that writeToParcel writes (double, double, int), or
 * values land in the wrong fields. Android uses the CREATOR companion to rebuild instances.
 */
package com.torbevo.bl.beans

import android.os.Parcel
import android.os.Parcelable

class All() : Parcelable {
    var sumPrice: Double = 0.0
    var originalPrice: Double = 0.0
    var sumNum: Int = 0

    constructor(parcel: Parcel) : this() {
        sumPrice = parcel.readDouble()
        originalPrice = parcel.readDouble()
        sumNum = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(sumPrice)
        dest.writeDouble(originalPrice)
        dest.writeInt(sumNum)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<All> {
        override fun createFromParcel(parcel: Parcel): All {
            return All(parcel)
        }

        override fun newArray(size: Int): Array<All?> {
            return arrayOfNulls(size)
        }
    }



}
