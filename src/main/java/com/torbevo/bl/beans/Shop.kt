/*
 * Shop holds one merchant's data for lists and detail screens and carries it between Android
 * components. An instance is built in one of three ways: from the default constructor, from a
 * Parcel, or from a JSONObject that Gson parses into a second instance whose fields are then
 * copied over. writeToParcel and the Parcel constructor share one fixed field order, so any field
 * that is added must go into both at the same position. Equality and hashing depend on id alone.
 * couponMap is not part of the parcel, so a copy made through one starts with an empty list.
 */
package com.torbevo.bl.beans

import android.os.Parcel
import android.os.Parcelable
import cn.kt.baselib.utils.format
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Modifier
import org.json.JSONObject

/**
 * The primary id is read from and written to JSON under the key merchantId, and it is the only
 * value that equals and hashCode compare.
 */
open class Shop constructor(
        @SerializedName("merchantId") open var id: String = ""
) : Parcelable {

    /**
     * Reads values in exactly the order writeToParcel writes them, starting with id through the
     * primary constructor. Nullable numbers and booleans use readValue so a written null comes
     * back as null, while non-null fields use readInt, readDouble or readFloat.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: ""
    ) {
        image = parcel.readString()
        phone = parcel.readString()
        beginTime = parcel.readString()
        endTime = parcel.readString()
        merchantImgOne = parcel.readString()
        // The safe cast turns a null, or a value of another boxed type, into null rather than
        // throwing.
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
        // A null string from the parcel becomes an empty string here and on the next line, because
        // these two properties are non-null.
        detail = parcel.readString() ?: ""
        get = parcel.readString() ?: ""
        isDate = parcel.readValue(Int::class.java.classLoader) as? Int
        fullReductionActivity = parcel.readString()
        // A null list from the parcel becomes an empty list.
        fullSubMap = parcel.createStringArrayList() ?: emptyList()
        setDiscount = parcel.readFloat()
        name = parcel.readString()
        subMoney = parcel.readFloat()
    }

    /** A shop from one merchant row of a JSON answer, read under the same names as Gson reads it. */
    constructor(o: JSONObject?) : this() {
        // A null JSONObject is parsed as an empty object, so every field keeps the value the
        // parsed instance started with.
        val parsed = Gson().fromJson(o?.toString() ?: "{}", Shop::class.java)
        // Copies every non-static field declared on Shop, the id backing field included, from the
        // parsed instance into this one. Static fields such as the companion are skipped. Fields
        // declared only in a subclass are not copied.
        Shop::class.java.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.forEach {
            it.isAccessible = true
            it.set(this, it.get(parsed))
        }
    }

    var name: String? = ""
    /**
     * Filled from the JSON key merchantLogo rather than image.
     */
    @SerializedName("merchantLogo")
    var image: String? = ""
    var phone: String? = ""
    var beginTime: String? = "00:00"
    var endTime: String? = "00:00"
    var merchantImgOne: String? = ""                    //商家详情
    var merchantMinCost: Double? = 0.toDouble()            //起送价
    var aptitudeImgOne: String? = ""                    //营业执照
    var operatorImg: String? = ""                       //经营范围
    var province: String? = ""
    var city: String? = ""
    var area: String? = ""
    var detailAddress: String? = ""
    var saleNamber: Int? = 0                          //销量
    var isGetConpons: Int = 0                          //是否领取优惠
    /**
     * Starts at -1, not 0, before any value is loaded.
     */
    var collectionCode: Int? = -1                        //收藏状态
    var category: String? = ""
    var merchantName: String? = ""        //商家名字
    var distance: Int? = 0                        //距离
    var longitude: Double? = 0.toDouble()              //经度
    var latitude: Double? = 0.toDouble()               //纬度
    var consumer: Double? = 0.toDouble()               //人均消费
    var sendingPrice: Double? = 0.toDouble()
    var distributionPrice: Double? = 0.toDouble()      //配送费
    var fullOfDraw: Double = 0.0                      //满免优惠
    var persionAverage: Double? = 0.toDouble()         //平均价钱
    var freeRunPirceOld: Double = 0.0                 //免费送最低消费
    var freeRunPirce: Double = 0.0                    //免费送最低消费
    var yjsdsj: Int? = 0                              //预计送达时间
    var smallIcon: String? = ""
    var score: Double? = 0.toDouble()                     //星级评分
    var isNight: Boolean? = false
    var packingPrice: String? = ""
    var isOnline: Int? = 0
    var isReserve: Int? = 0                          //是否接受预定
    var stockUpTime: Int = 0                         //食品备货时长
    /**
     * Filled from the JSON key newUserSub.
     */
    @SerializedName("newUserSub")
    open var subMoney: Float = 0f

    /**
     * 优惠券
     */
    var couponMap: ArrayList<CouponBean> = ArrayList()

    var detail: String = ""
    var get: String = ""
    var isDate: Int? = 0

    var fullReductionActivity: String? = ""
    var fullSubMap: List<String> = emptyList()
    /**
     * Starts at 10.
     */
    var setDiscount: Float = 10f                    //折扣

    /**
     * Values above 1000 are shown in kilometres through the "#0.#" pattern, so 1500 becomes
     * "1.5km". Values of 1000 or less keep their metre count, so 850 becomes "850m" and 1000
     * becomes "1000m".
     */
    val km: String
        get() {
            return if (1000 < distance ?: 0) {
                format((distance ?: 0) / 1000.0f, "#0.#") + "km"
            } else {
                "${distance}m"
            }
        }

    /**
     * Hashes only id, which keeps it consistent with equals.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Two shops with the same id are equal even when every other field differs, so a hash set or a
     * list lookup treats them as one merchant.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Shop) {
            return false
        }
        return other.id == this.id
    }

    /**
     * The write order here is the read order of the Parcel constructor, and a mismatch would shift
     * every later value into the wrong field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(image)
        parcel.writeString(phone)
        parcel.writeString(beginTime)
        parcel.writeString(endTime)
        parcel.writeString(merchantImgOne)
        // writeValue records a type tag with the value, so a null can be written and restored.
        parcel.writeValue(merchantMinCost)
        parcel.writeString(aptitudeImgOne)
        parcel.writeString(operatorImg)
        parcel.writeString(province)
        parcel.writeString(city)
        parcel.writeString(area)
        parcel.writeString(detailAddress)
        parcel.writeValue(saleNamber)
        parcel.writeInt(isGetConpons)
        parcel.writeValue(collectionCode)
        parcel.writeString(category)
        parcel.writeString(merchantName)
        parcel.writeValue(distance)
        parcel.writeValue(longitude)
        parcel.writeValue(latitude)
        parcel.writeValue(consumer)
        parcel.writeValue(sendingPrice)
        parcel.writeValue(distributionPrice)
        parcel.writeDouble(fullOfDraw)
        parcel.writeValue(persionAverage)
        parcel.writeDouble(freeRunPirceOld)
        parcel.writeDouble(freeRunPirce)
        parcel.writeValue(yjsdsj)
        parcel.writeString(smallIcon)
        parcel.writeValue(score)
        parcel.writeValue(isNight)
        parcel.writeString(packingPrice)
        parcel.writeValue(isOnline)
        parcel.writeValue(isReserve)
        parcel.writeInt(stockUpTime)
        parcel.writeString(detail)
        parcel.writeString(get)
        parcel.writeValue(isDate)
        parcel.writeString(fullReductionActivity)
        // Read back with createStringArrayList, so the list comes back as an ArrayList.
        parcel.writeStringList(fullSubMap)
        parcel.writeFloat(setDiscount)
        parcel.writeString(name)
        parcel.writeFloat(subMoney)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "Shop(id='$id', name=$name, image=$image, phone=$phone, beginTime=$beginTime, endTime=$endTime, merchantImgOne=$merchantImgOne, merchantMinCost=$merchantMinCost, aptitudeImgOne=$aptitudeImgOne, operatorImg=$operatorImg, province=$province, city=$city, area=$area, detailAddress=$detailAddress, saleNamber=$saleNamber, isGetConpons=$isGetConpons, collectionCode=$collectionCode, category=$category, merchantName=$merchantName, distance=$distance, longitude=$longitude, latitude=$latitude, consumer=$consumer, sendingPrice=$sendingPrice, distributionPrice=$distributionPrice, fullOfDraw=$fullOfDraw, persionAverage=$persionAverage, freeRunPirceOld=$freeRunPirceOld, freeRunPirce=$freeRunPirce, yjsdsj=$yjsdsj, smallIcon=$smallIcon, score=$score, isNight=$isNight, packingPrice=$packingPrice, isOnline=$isOnline, isReserve=$isReserve, stockUpTime=$stockUpTime, couponMap=$couponMap, detail='$detail', get='$get', isDate=$isDate, fullReductionActivity=$fullReductionActivity, fullSubMap=$fullSubMap, setDiscount=$setDiscount, subMoney=$subMoney)"
    }


    /**
     * The Parcelable framework looks up this companion by the name CREATOR to rebuild Shop
     * instances and arrays from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<Shop> {
        override fun createFromParcel(parcel: Parcel): Shop {
            return Shop(parcel)
        }

        /**
         * Returns an array of nulls that the framework fills in.
         */
        override fun newArray(size: Int): Array<Shop?> {
            return arrayOfNulls(size)
        }
    }

}
