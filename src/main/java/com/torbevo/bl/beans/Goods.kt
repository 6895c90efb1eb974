/*
 * Holds one goods item parsed by Gson from JSON, with several JSON keys mapped to shorter property
 * names. It can also pass between Android components as a Parcelable. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so any added field must go into both at
 * the same position. toMap builds a smaller key-value form that reuses the JSON key names.
 */
package com.torbevo.bl.beans

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Goods(@field:SerializedName("merchantGoodsId") val id: String? = "") : Parcelable {
    @SerializedName("goodsName")
    var name: String? = ""

    @SerializedName("goodsImg")
    var image: String? = ""
    var merchantGoodsTypeId: String = ""
    @SerializedName("buyNum")
    var count = 0
    var goodsPrice = 0.0
    var saleNumber: String? = "0"
    /**
     * The getter never reports less than goodsPrice: a stored 8.0 with goodsPrice 10.0 reads as
     * 10.0, and writeToParcel writes that read value.
     */
    var originalPrice = 0.0
        get() = if (field < goodsPrice) goodsPrice else field
    var goodsIntroduce: String? = ""
    var specStr: String? = ""
    var carNum = 0
    var cardId: String? = ""
    var quota = 0
    var num = 0
    var price = 0.0
    var discountPrice = 0.0
    var totalPrice = 0.0

    /**
     * The primary constructor receives the first string read, so id must stay the first value
     * written.
     */
    constructor(parcel: Parcel) : this(parcel.readString()) {
        name = parcel.readString()
        image = parcel.readString()
        merchantGoodsTypeId = parcel.readString().orEmpty()
        count = parcel.readInt()
        goodsPrice = parcel.readDouble()
        saleNumber = parcel.readString()
        originalPrice = parcel.readDouble()
        goodsIntroduce = parcel.readString()
        specStr = parcel.readString()
        carNum = parcel.readInt()
        cardId = parcel.readString()
        quota = parcel.readInt()
        num = parcel.readInt()
        price = parcel.readDouble()
        totalPrice = parcel.readDouble()
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(image)
        parcel.writeString(merchantGoodsTypeId)
        parcel.writeInt(count)
        parcel.writeDouble(goodsPrice)
        parcel.writeString(saleNumber)
        parcel.writeDouble(originalPrice)
        parcel.writeString(goodsIntroduce)
        parcel.writeString(specStr)
        parcel.writeInt(carNum)
        // A null cardId is written as an empty string, so after a round trip it comes back as
        // empty text rather than null.
        parcel.writeString(cardId.orEmpty())
        parcel.writeInt(quota)
        parcel.writeInt(num)
        parcel.writeDouble(price)
        parcel.writeDouble(totalPrice)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Goods> {
        override fun createFromParcel(parcel: Parcel): Goods {
            return Goods(parcel)
        }

        override fun newArray(size: Int): Array<Goods?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Kotlin turns a null id or specStr into the text "null" here through toString.
     */
    fun toMap(): Map<String, Any> {
        return mapOf<String, Any>(
            "merchantGoodsId" to id.toString(),
            "buyNum" to count,
            "price" to goodsPrice,
            "specStr" to specStr.toString()
        )
    }
}
