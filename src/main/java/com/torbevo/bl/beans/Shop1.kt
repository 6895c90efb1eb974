/*
 * Merchant record that Gson fills from JSON (merchantId and merchantLogo map to id and image) and
 * that Android passes between components as a Parcelable. writeToParcel writes the fields in one
 * fixed order, and the Parcel constructor reads them back in that same order. Any field that is
 * added, removed or reordered must therefore change in both places together. couponMap is never
 * written, so a copy rebuilt from a Parcel starts with an empty coupon list. Identity rests on id
 * alone, because equals and hashCode ignore every other field.
 */
package com.torbevo.bl.beans

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.text.NumberFormat

/**
 * The default of "" gives the class a no-argument constructor. The Parcel constructor passes the
 * id it reads through this parameter.
 */
open class Shop1(id: String = "") : Parcelable {

    @SerializedName("merchantId")
    open var id: String = id
    var name: String? = ""
    @SerializedName("merchantLogo")
    var image: String? = ""
    var phone: String? = ""

    var beginTime: String? = "00:00"
    var endTime: String? = "00:00"

    var merchantImgOne: String? = ""
    /**
     * Nullable numbers like this one are parceled with writeValue and readValue, which keep a
     * null. Non-null fields such as isGetConpons use the typed calls writeInt and readInt instead.
     */
    var merchantMinCost: Double? = 0.0
    var aptitudeImgOne: String? = ""
    var operatorImg: String? = ""
    var province: String? = ""
    var city: String? = ""
    var area: String? = ""
    var detailAddress: String? = ""
    var saleNamber: Int? = 0
    var isGetConpons: Int = 0
    var collectionCode: Int? = -1

    var category: String? = ""
    var merchantName: String? = ""
    var distance: Int? = 0
    var longitude: Double? = 0.0
    var latitude: Double? = 0.0
    var consumer: Double? = 0.0
    var sendingPrice: Double? = 0.0
    var distributionPrice: Double? = 0.0// 配送费（优惠价格）

    var fullOfDraw: Double = 0.0//满减金额 正数
    var persionAverage: Double? = 0.0//人均消费
    var freeRunPirceOld: Double = 0.0
    var freeRunPirce: Double = 0.0
    var yjsdsj: Int? = 0//预计送到的时间
    var smallIcon: String? = ""//标签

    var score: Double? = 0.0//评分
    var isNight: Boolean? = false//是否24小时营业
    var packingPrice: String? = ""

    var isOnline: Int? = 0//是否在线
    var isReserve: Int? = 0//是否支持预约下单
    var stockUpTime: Int = 0//是否支持囤单天数

    /**
     * Neither written to nor read from the Parcel, so it is empty after unparceling until Gson or
     * other code fills it.
     */
    var couponMap = arrayListOf<CouponBean>()
    var detail: String = ""//首单配送费
    var get: String = ""//普通用户配送费

    var isDate: Int? = 0//isDate(周六周天)
    var fullReductionActivity: String? = ""//是否支持 满减
    var fullSubMap = listOf<String>()//满减活动

    var setDiscount: Float = 10.0F
    var newUserSub: NewUserSub = NewUserSub(0, 0F)
    /**
     * Computed on each read from the current newUserSub, so assigning a new newUserSub changes
     * this value too.
     */
    val subMoney: Float get() = newUserSub.subMoney

    /**
     * Reads id first and hands it to the primary constructor, turning a null string into "". Each
     * later read must match the type and position of its write in writeToParcel. The as? casts
     * yield null when a boxed value was written as null.
     */
    constructor(parcel: Parcel) : this(parcel.readString() ?: "") {
        name = parcel.readString()
        image = parcel.readString()
        phone = parcel.readString()
        beginTime = parcel.readString()
        endTime = parcel.readString()
        merchantImgOne = parcel.readString()
        merchantMinCost = parcel.readValue(Double::class.java.classLoader) as? Double
        aptitudeImgOne = parcel.readString()
        operatorImg = parcel.readString()
        province = parcel.readString()
        city = parcel.readString()
        area = parcel.readString()
        detailAddress = parcel.readString()
        saleNamber = parcel.readValue(Int::class.java.classLoader) as? Int
        isGetConpons = parcel.readInt()
        collectionCode = parcel.readValue(Int::class.java.classLoader) as? Int
        category = parcel.readString()
        merchantName = parcel.readString()
        distance = parcel.readValue(Int::class.java.classLoader) as? Int
        longitude = parcel.readValue(Double::class.java.classLoader) as? Double
        latitude = parcel.readValue(Double::class.java.classLoader) as? Double
        consumer = parcel.readValue(Double::class.java.classLoader) as? Double
        sendingPrice = parcel.readValue(Double::class.java.classLoader) as? Double
        distributionPrice = parcel.readValue(Double::class.java.classLoader) as? Double
        fullOfDraw = parcel.readDouble()
        persionAverage = parcel.readValue(Double::class.java.classLoader) as? Double
        freeRunPirceOld = parcel.readDouble()
        freeRunPirce = parcel.readDouble()
        yjsdsj = parcel.readValue(Int::class.java.classLoader) as? Int
        smallIcon = parcel.readString()
        score = parcel.readValue(Double::class.java.classLoader) as? Double
        isNight = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        packingPrice = parcel.readString()
        isOnline = parcel.readValue(Int::class.java.classLoader) as? Int
        isReserve = parcel.readValue(Int::class.java.classLoader) as? Int
        stockUpTime = parcel.readInt()
        // These two fields are non-null, so a null string from the Parcel becomes "".
        detail = parcel.readString() ?: ""
        get = parcel.readString() ?: ""
        isDate = parcel.readValue(Int::class.java.classLoader) as? Int
        fullReductionActivity = parcel.readString()
        // A null list becomes an empty list, the same as the field default.
        fullSubMap = parcel.createStringArrayList() ?: listOf()
        setDiscount = parcel.readFloat()
        // Falls back to the same NewUserSub(0, 0F) that the field starts with.
        newUserSub = parcel.readParcelable(NewUserSub::class.java.classLoader) ?: NewUserSub(0, 0F)
    }

    /**
     * Distances over 1000 are divided by 1000 and formatted with at most two fraction digits, so
     * 2500 gives "2.5km". Distances of 1000 or less print as raw metres, so 800 gives "800m".
     * NumberFormat.getInstance() follows the default locale, so the decimal separator may be a
     * comma.
     */
    fun getKm(): String {
        if (1000 < (this.distance ?: 0)) return NumberFormat.getInstance().run {
            maximumIntegerDigits = 2
            maximumFractionDigits = 2
            format((this@Shop1.distance ?: 0) / 1000f)
        } + "km"
        return "${this.distance}m"
    }

    /**
     * Hashes only id so that it agrees with equals. Changing id while the object is in a HashSet
     * or is a HashMap key leaves it filed under the old hash.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // Equality holds against Shop and Shop1 instances that share the same id.
        if(other is Shop) return other.id == id
        // The is-check also accepts subclasses of Shop1, and every field other than id is ignored.
        if(other !is Shop1) return false
        return other.id == id
    }

    /**
     * The write order here is the read order in the Parcel constructor, and couponMap is left out.
     * flags is passed on to newUserSub.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(id)
            writeString(name)
            writeString(image)
            writeString(phone)
            writeString(beginTime)
            writeString(endTime)
            writeString(merchantImgOne)
            writeValue(merchantMinCost)
            writeString(aptitudeImgOne)
            writeString(operatorImg)
            writeString(province)
            writeString(city)
            writeString(area)
            writeString(detailAddress)
            writeValue(saleNamber)
            writeInt(isGetConpons)
            writeValue(collectionCode)
            writeString(category)
            writeString(merchantName)
            writeValue(distance)
            writeValue(longitude)
            writeValue(latitude)
            writeValue(consumer)
            writeValue(sendingPrice)
            writeValue(distributionPrice)
            writeDouble(fullOfDraw)
            writeValue(persionAverage)
            writeDouble(freeRunPirceOld)
            writeDouble(freeRunPirce)
            writeValue(yjsdsj)
            writeString(smallIcon)
            writeValue(score)
            writeValue(isNight)
            writeString(packingPrice)
            writeValue(isOnline)
            writeValue(isReserve)
            writeInt(stockUpTime)
            writeString(detail)
            writeString(get)
            writeValue(isDate)
            writeString(fullReductionActivity)
            writeStringList(fullSubMap)
            writeFloat(setDiscount)
            writeParcelable(newUserSub, flags)
        }
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }


    /**
     * This does not override toString, so string templates and logs still show the default Object
     * text. Call it directly to get every field, couponMap included.
     */
    fun toStri(): String {
        return "Shop1(id='$id', name=$name, image=$image, phone=$phone, beginTime=$beginTime, endTime=$endTime, merchantImgOne=$merchantImgOne, merchantMinCost=$merchantMinCost, aptitudeImgOne=$aptitudeImgOne, operatorImg=$operatorImg, province=$province, city=$city, area=$area, detailAddress=$detailAddress, saleNamber=$saleNamber, isGetConpons=$isGetConpons, collectionCode=$collectionCode, category=$category, merchantName=$merchantName, distance=$distance, longitude=$longitude, latitude=$latitude, consumer=$consumer, sendingPrice=$sendingPrice, distributionPrice=$distributionPrice, fullOfDraw=$fullOfDraw, persionAverage=$persionAverage, freeRunPirceOld=$freeRunPirceOld, freeRunPirce=$freeRunPirce, yjsdsj=$yjsdsj, smallIcon=$smallIcon, score=$score, isNight=$isNight, packingPrice=$packingPrice, isOnline=$isOnline, isReserve=$isReserve, stockUpTime=$stockUpTime, couponMap=$couponMap, detail='$detail', get='$get', isDate=$isDate, fullReductionActivity=$fullReductionActivity, fullSubMap=$fullSubMap, setDiscount=$setDiscount, newUserSub=$newUserSub)"
    }


    /**
     * Naming the companion CREATOR gives Shop1 the static CREATOR field that Android looks up when
     * it rebuilds instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Shop1> {
        override fun createFromParcel(parcel: Parcel): Shop1 {
            return Shop1(parcel)
        }

        override fun newArray(size: Int): Array<Shop1?> {
            return arrayOfNulls(size)
        }
    }


}
