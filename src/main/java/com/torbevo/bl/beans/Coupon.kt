/*
 * Models a coupon that Gson fills from JSON, with its id read from the userCouponId key, and that
 * passes between Android components as a Parcelable. The secondary constructor reads the fields in
 * exactly the order writeToParcel writes them, so the two must change together. Only id sits in
 * the primary constructor, so equals, hashCode and copy compare and carry nothing else. The nested
 * CouponType enum maps integer codes to titles and descriptions, while typeStr labels useScopeCode
 * directly.
 */
package com.torbevo.bl.beans

import android.os.Parcel
import android.os.Parcelable
import cn.kt.baselib.utils.format
import com.google.gson.annotations.SerializedName

data class Coupon(
    @SerializedName("userCouponId")
    var id: String = ""

) : Parcelable {
    var money: Double = 0.0
    var limitMoney: Double? = 0.0
    var useScopeCode: Int? = 0
    // A missing distance reads as zero
    var freeKilometer: Double? = 0.0
        get() = field ?: 0.0
    /**
     * Kept private and reached only through isUse() and setUse(), which read and write it
     * unchanged.
     */
    private var isUse: Int = 0
    var effectiveTime: String? = ""
    var merchantId: String? = ""
    var merchantName: String? = ""
    var merchantLogo: String? = ""
    var useType: Int = 1
    var isSelected: Boolean = false
    var name: String? = ""
    /**
     * couponMaxNum and name are written to the parcel after the selected flag.
     */
    var couponMaxNum: Int? = 0

    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "") {
            // writeValue(money) always stores a boxed Double, so this non-null cast holds for
            // parcels made by writeToParcel.
            money = parcel.readValue(Double::class.java.classLoader) as Double
            limitMoney = parcel.readValue(Double::class.java.classLoader) as? Double
            useScopeCode = parcel.readValue(Int::class.java.classLoader) as? Int
            freeKilometer = parcel.readValue(Double::class.java.classLoader) as? Double
            isUse = parcel.readInt()
            effectiveTime = parcel.readString()
            merchantId = parcel.readString()
            merchantName = parcel.readString()
            merchantLogo = parcel.readString()
            useType = parcel.readInt()
            // Any byte other than 0 reads as unselected.
            isSelected = parcel.readByte() == 0.toByte()
            name = parcel.readString()
            // Read last; a null written by writeValue comes back as null through the safe cast.
            couponMaxNum = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(id)
        parcel?.writeValue(money)
        parcel?.writeValue(limitMoney)
        parcel?.writeValue(useScopeCode)
        parcel?.writeValue(freeKilometer ?: 0.0)
        parcel?.writeInt(isUse)
        parcel?.writeString(effectiveTime)
        parcel?.writeString(merchantId)
        parcel?.writeString(merchantName)
        parcel?.writeString(merchantLogo)
        parcel?.writeInt(useType)
        // Selected is stored as 0, matching the read side
        parcel?.writeByte(if (isSelected) 0 else 1)
        parcel?.writeString(name)
        parcel?.writeValue(couponMaxNum)
    }

    override fun describeContents(): Int {
        return 0
    }
    fun isUse(): Int {
        return isUse
    }

    fun setUse(isUse: Int) {
        this.isUse = isUse
    }

    /**
     * Named CREATOR so Android finds it as the static creator field that rebuilds coupons from a
     * parcel.
     */
    companion object CREATOR : Parcelable.Creator<Coupon> {
        override fun createFromParcel(parcel: Parcel): Coupon {
            return Coupon(parcel)
        }

        override fun newArray(size: Int): Array<Coupon?> {
            return arrayOfNulls(size)
        }
    }

    enum class CouponType(val type: Int, val title: String) {

        FOUND_HELPER(0, "找帮手"),
        GIVE_AWAY(1, "帮我取"),
        FETCH(2, "帮我送"),
        BUY(3, "帮我买"),
        TO_SHOP(4, "到店使用"),
        MERCHANT(5, "商家券"),
        GENERAL(6, "通用券"),
        DISTRIBUTION(11, "配送券"),
        ERRANDS(12, "跑腿劵"),
        MERCHANT1(13, "商家劵"),
        FULL_BACK(14, "满返卷"),
        UNDEFINED(-1, "优惠券");

        companion object {
            /**
             * Searches values() in order; an unknown code such as 7 returns UNDEFINED rather than
             * throwing.
             */
            fun parse(type: Int): CouponType {
                return CouponType.values().firstOrNull { type == it.type } ?: UNDEFINED
            }
        }

        /**
         * Codes 0 to 3 name the service by title, 11 and 12 get fixed text, and every other code
         * gets the minimum-spend text with price passed through format.
         */
        fun description(price: Number, freeKilometer: Number): String {
            return when {
                type == FOUND_HELPER.type || type == GIVE_AWAY.type || type == FETCH.type || type == BUY.type -> "仅限于平台${title}使用"
                type == DISTRIBUTION.type -> "减免平台所有商家跑腿费费用"
                type == ERRANDS.type -> "仅限于减免平台找帮手跑腿费用"
                type == 10 -> "店内满¥${format(price)}元可以抵用，仅限于此商家"
                type == MERCHANT1.type || type == MERCHANT.type -> "店内满¥${format(price)}元可以抵用，仅限于此商家"
                type == FULL_BACK.type -> "店内满¥${format(price)}元可以抵用，仅限于此商家"
                else -> "店内满¥${format(price)}元可以抵用，仅限于此商家"
            }
        }
    }

    /**
     * Switches on useScopeCode itself rather than parse, so it also labels codes 7 to 10; null or
     * any unlisted code yields an empty string, and code 5 prefers a non-empty name.
     */
    fun typeStr(): String {
        return when (useScopeCode) {
            CouponType.FOUND_HELPER.type -> "找帮手"
            CouponType.GIVE_AWAY.type -> "帮我取"
            CouponType.FETCH.type -> "帮我送"
            CouponType.BUY.type -> "帮我买"
            CouponType.TO_SHOP.type -> "到店使用"
            CouponType.MERCHANT.type -> if (name.isNullOrEmpty()) "商家券" else name.toString()
            CouponType.GENERAL.type, 7, 8 -> "跑腿减免券"
            9 -> "免费券"
            10 -> "新用户优惠券"
            11 -> "配送券"
            CouponType.ERRANDS.type -> "跑腿券"
            CouponType.MERCHANT1.type -> "指定商家券"
            CouponType.FULL_BACK.type -> "满返卷"
            else -> ""
        }
    }
}
