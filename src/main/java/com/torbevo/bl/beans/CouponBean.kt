/*
 * A Parcelable coupon summary with four constructor fields; the parcel constructor reads them in
 * the same order writeToParcel writes them.
 */
package com.torbevo.bl.beans

import android.os.Parcel
import android.os.Parcelable

data class CouponBean(
    val couponName: String = "",
    val remark: String = "",
    val moneyOne: Float = 0f,
    val id: String = "0"
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readFloat(),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(couponName)
        parcel.writeString(remark)
        parcel.writeFloat(moneyOne)
        parcel.writeString(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CouponBean> {
        override fun createFromParcel(parcel: Parcel): CouponBean {
            return CouponBean(parcel)
        }

        override fun newArray(size: Int): Array<CouponBean?> {
            return arrayOfNulls(size)
        }
    }
}
