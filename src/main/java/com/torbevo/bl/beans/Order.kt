/*
 * Order holds one order as parsed by Gson, with @SerializedName mapping a few JSON keys, and
 * carries it between Android components as a Parcelable. writeToParcel writes every field in a
 * fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order. Display helpers turn status and type codes into Chinese labels and colour resources, and
 * parseTime formats a timestamp relative to today or tomorrow. castCallOrderBody copies the cost
 * fields into a CallOrderBody, and equality and hashing depend on id alone.
 */
package com.torbevo.bl.beans

import android.os.Parcel
import android.os.Parcelable
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.toTime
import com.torbevo.bl.R
import com.torbevo.bl.beans.find.FindCalculateThePriceBean
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.Calendar

/**
 * Only id is a constructor property, so the generated copy(), toString() and componentN() cover id
 * alone; copy() returns an Order whose other fields hold their defaults.
 */
data class Order(
    val id: String = ""
) : Parcelable {
    /**
     * Nullable: a null or unlisted status makes stateStr() return "" and stateColor return
     * R.color.color_99.
     */
    var orderStatus: Int? = 0 //订单状态
    var orderType: Int = 0 //订单类型
    /**
     * helperTypeStr() maps any value outside 1..4, including this default of -1, to "小时工".
     */
    var helperType: Int = -1 //帮手类型：1搬运货物，2传单派发，3家政服务，4其它
    var helperTypeName: String? = ""
    var buyWay: Int = 0 //代买方式
    var buyType: Int = 0 //跑腿代买方式
    var serviceCost: Double = 0.0 //服务费
    var packingPrice: Double = 0.0 //打包费
    /**
     * castCallOrderBody() passes this to CallOrderBody.discountPrice, with null becoming 0.0.
     */
    var isMons: Double? = 0.0 //满减
    var isFloor: Double? = 0.0 //起送费
    var stockUpTime: Int = 0
    var runCost: Double = 0.0 //跑腿费
    var freeShipCosst: Double = 0.0 //免配送费
    var runBeforeCost: Double? = 0.0 //下单前跑腿费
    var merchantMinCost: Double? = 0.0 //商户最低消费金额
    var estimatedCost: Double? = 0.0 //预估费用
    var discountAmount: Double? = 0.0 //优惠金额
    var paymentPrice: Double? = 0.0 //首付款
    /**
     * castCallOrderBody() turns only null into 0.0, so a value of -1.0 is copied to CallOrderBody
     * unchanged.
     */
    var tailPrice: Double? = -1.0 //尾款,-1为没有尾款
    var goodsAmount: Double = 0.0 //货品金额
    var userId: String = "" //用户ID
    var helpeTime: String? = ""
    var outTradeNo: String? = ""
    var content: String? = "" //内容
    //含逗号时只取第一段
    var startAddress: String? = ""
        get() = if (field != null && field!!.indexOf(",") != -1) {
            field!!.split(",").run {
                if (isNullOrEmpty()) field else this[0]
            }
        } else {
            field
        }
    var startAddressDetail: String? = "" //发货地址详细
    var startContactPerson: String? = "" //发货地址联系人
    var startTelephoneNumber: String? = "" //发货地址联系电话
    /**
     * Coordinates are nullable and go through writeValue/readValue, so a null survives parceling,
     * while castCallOrderBody() sends null as 0.0.
     */
    var startLatitude: Double? = 0.0 //发货地址纬度
    var startLongitude: Double? = 0.0 //发货地址经度
    var endLatitude: Double? = 0.0 //收货地址纬度
    var endLongitude: Double? = 0.0 //收货地址经度
    //含逗号时只取第一段
    var endAddress: String? = ""
        get() = if (field != null && field!!.indexOf(",") != -1) {
            field!!.split(",").run {
                if (isNullOrEmpty()) field else this[0]
            }
        } else {
            field
        }
    var isDelivery: String = "" //是否需要配送
    var endAddressDetail: String? = ""//收货地址详细
    var endContactPerson: String? = ""//收货地址联系人
    var endTelephoneNumber: String? = "" //收货地址联系电话
    var kilometreCost: String? = "" //里程费
    var weightCost: String? = "" //重量费
    var merchantLogo: String? = ""
    /**
     * The JSON key is capitalised ("ItemType"), unlike the Kotlin name; the same holds for
     * ItemValue and ItemWeight.
     */
    @SerializedName("ItemType")
    var itemType: Int = 0 //物品类型
    @SerializedName("ItemValue")
    var itemValue: String = "" //物品价值
    @SerializedName("ItemWeight")
    var itemWeight: Int = 0 //物品重量
    var isComplaint: Int? = 1 //是否投诉
    @SerializedName("orderRemark")
    var orderRemark: String = ""

    var merchantId: String = ""
    var name: String = ""
    var businessImg: String = ""
    var redeemCode: String = "" //自取码
    var helperId: String = "" //帮手ID
    var helperName: String = "" //帮手昵称
    var helperPhone: String = "" //帮手电话
    var contactNumber: String = "" //电话号码
    var payTime: String = "" //支付时间
    var merchantReceiptTime: String = ""
    var writeOffTime: String = ""
    var receiptTime: String = "" //接单时间
    var haveGoodsTime: String = ""
    var pickTime: String = "" //取货时间
    var doorTime: String = "" //到店时间
    var payTailMoneyTime: String = "" //支付尾款时间
    var deliverTime: String = ""
    var userCancelTime: String = "" //用户取消时间
    var helperCancelTime: String = "" //帮手取消时间
    var platformCancelTime: String = "" //平台取消时间
    var merchantCancelTime: String = "" //商家取消时间
    var createTime: String? = "" //订单创建日期
    var fullSub: Double = 0.0 //满减优惠金额
    //为空时返回“无”
    var cancelOrderDescription: String? = ""
        get() = if (field.isNullOrEmpty()) "无" else field
    var cancelOrderReason: Int? = -1 //取消原因
    /**
     * Gson fills this from the JSON key "phone".
     */
    @SerializedName("phone")
    var merchantPhone: String? = "" //商家电话
    var sysDate: String? = ""//系统时间
    var isHaveGoods: String? = ""
    var couponMerCost: Double = 0.0 //商家优惠券
    var newUserSub: Float = 0f //新用户优惠
    /**
     * It is parceled with writeSerializable, so its type must stay Serializable; a null is read
     * back as null.
     */
    var full: FindCalculateThePriceBean.Full? = null
    @SerializedName("comment")
    var comment: List<Evaluate>? = null //订单评价
        private set
    /**
     * A val that is never replaced: the Parcel constructor appends the decoded goods to this list
     * rather than assigning a new one.
     */
    val goodsList: ArrayList<Goods> = ArrayList()

    /**
     * Each read must match writeToParcel in position and kind (readInt for writeInt, readValue for
     * writeValue, and so on); inserting or reordering a field on only one side shifts every later
     * read.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: ""
    ) {
        // readValue returns null when null was written, and as? Int keeps that null instead of
        // throwing.
        orderStatus = parcel.readValue(Int::class.java.classLoader) as? Int
        orderType = parcel.readInt()
        helperType = parcel.readInt()
        helperTypeName = parcel.readString()
        buyWay = parcel.readInt()
        buyType = parcel.readInt()
        serviceCost = parcel.readDouble()
        packingPrice = parcel.readDouble()
        isMons = parcel.readValue(Double::class.java.classLoader) as? Double
        isFloor = parcel.readValue(Double::class.java.classLoader) as? Double
        stockUpTime = parcel.readInt()
        runCost = parcel.readDouble()
        freeShipCosst = parcel.readDouble()
        runBeforeCost = parcel.readValue(Double::class.java.classLoader) as? Double
        merchantMinCost = parcel.readValue(Double::class.java.classLoader) as? Double
        estimatedCost = parcel.readValue(Double::class.java.classLoader) as? Double
        discountAmount = parcel.readValue(Double::class.java.classLoader) as? Double
        paymentPrice = parcel.readValue(Double::class.java.classLoader) as? Double
        tailPrice = parcel.readValue(Double::class.java.classLoader) as? Double
        goodsAmount = parcel.readDouble()
        // For non-null String properties, a null read from the parcel falls back to "".
        userId = parcel.readString() ?: ""
        helpeTime = parcel.readString()
        outTradeNo = parcel.readString()
        content = parcel.readString()
        startAddressDetail = parcel.readString()
        startContactPerson = parcel.readString()
        startTelephoneNumber = parcel.readString()
        startLatitude = parcel.readValue(Double::class.java.classLoader) as? Double
        startLongitude = parcel.readValue(Double::class.java.classLoader) as? Double
        endLatitude = parcel.readValue(Double::class.java.classLoader) as? Double
        endLongitude = parcel.readValue(Double::class.java.classLoader) as? Double
        isDelivery = parcel.readString() ?: ""
        endAddressDetail = parcel.readString()
        endContactPerson = parcel.readString()
        endTelephoneNumber = parcel.readString()
        kilometreCost = parcel.readString()
        weightCost = parcel.readString()
        merchantLogo = parcel.readString()
        itemType = parcel.readInt()
        itemValue = parcel.readString() ?: ""
        itemWeight = parcel.readInt()
        isComplaint = parcel.readValue(Int::class.java.classLoader) as? Int
        orderRemark = parcel.readString() ?: ""
        merchantId = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        businessImg = parcel.readString() ?: ""
        redeemCode = parcel.readString() ?: ""
        helperId = parcel.readString() ?: ""
        helperName = parcel.readString() ?: ""
        helperPhone = parcel.readString() ?: ""
        contactNumber = parcel.readString() ?: ""
        payTime = parcel.readString() ?: ""
        merchantReceiptTime = parcel.readString() ?: ""
        writeOffTime = parcel.readString() ?: ""
        receiptTime = parcel.readString() ?: ""
        haveGoodsTime = parcel.readString() ?: ""
        pickTime = parcel.readString() ?: ""
        doorTime = parcel.readString() ?: ""
        payTailMoneyTime = parcel.readString() ?: ""
        deliverTime = parcel.readString() ?: ""
        userCancelTime = parcel.readString() ?: ""
        helperCancelTime = parcel.readString() ?: ""
        platformCancelTime = parcel.readString() ?: ""
        merchantCancelTime = parcel.readString() ?: ""
        createTime = parcel.readString()
        fullSub = parcel.readDouble()
        cancelOrderReason = parcel.readValue(Int::class.java.classLoader) as? Int
        merchantPhone = parcel.readString()
        sysDate = parcel.readString()
        isHaveGoods = parcel.readString()
        couponMerCost = parcel.readDouble()
        newUserSub = parcel.readFloat()
        // comment and goodsList travel as JSON strings; startAddress/endAddress carry the value
        // their getters return.
        full = parcel.readSerializable() as? FindCalculateThePriceBean.Full
        startAddress = parcel.readString()
        endAddress = parcel.readString()
        cancelOrderDescription = parcel.readString()
        // Gson writes a null list as the text "null" and parses that back to null, so an absent
        // comment list stays null.
        comment = Gson().fromJson<List<Evaluate>>(parcel.readString(), object : TypeToken<List<Evaluate>>() {}.type)
        // ?.let skips addAll when the JSON decodes to null, leaving the list empty.
        Gson().fromJson<ArrayList<Goods>>(parcel.readString(), object : TypeToken<ArrayList<Goods>>() {}.type)?.let { goodsList.addAll(it) }
    }

    /**
     * Only order types 0 to 4 get a formatted helpeTime; any other type yields "".
     */
    fun parseOrderTime(): String = when (orderType) {
        0, 1, 2, 3, 4 -> parseTime(helpeTime)
        else -> ""
    }

    /**
     * Uses the same type gate as parseOrderTime(), but formats createTime instead.
     */
    fun parseCreateTime(): String = when (orderType) {
        0, 1, 2, 3, 4 -> parseTime(createTime)
        else -> ""
    }

    /**
     * For statuses 1, 2 and 3 the inner when has only an else branch, so orderType does not change
     * the label. Only status 20 depends on it: type 4 gives "取消中: 待商家确认" and every other type
     * gives "取消中: 待帮手确认". Statuses not listed here, such as 17 to 19, give "".
     */
    fun stateStr() = when (orderStatus) {
        0 -> "待支付"
        1 -> when (orderType) {
            else -> "待接单"
        }
        2 -> when (orderType) {
            else -> "进行中"
        }
        3 -> when (orderType) {
            else -> "进行中"
        }
        4, 14 -> "已完成"
        9 -> "待接单"
        10, 11, 12, 13 -> "进行中"
        15, 16 -> "待接单"
        5, 6, 7, 8 -> "已取消"
        20 -> when (orderType) {
            4 -> "取消中: 待商家确认"
            else -> "取消中: 待帮手确认"
        }
        21 -> "帮手取消中"
        22 -> "商家取消中"
        23 -> "平台取消中"
        else -> ""
    }

    fun helperTypeStr() = when (helperType) {
        1 -> "搬运货物"
        2 -> "传单派发"
        3 -> "家政服务"
        4 -> "其它"
        else -> "小时工"
    }

    fun startUserInfo() = startContactPerson + " " + startTelephoneNumber

    /**
     * The two parts are joined with no separator and the address goes through its getter, so "A,B"
     * with detail "Room 1" gives "ARoom 1".
     */
    fun startAddressStr() = startAddress + startAddressDetail

    fun endUserInfo() = endContactPerson + " " + endTelephoneNumber

    fun endAddressStr() = endAddress + endAddressDetail

    /**
     * The accent colour covers exactly the statuses that stateStr() labels pending or in progress;
     * completed, cancelled, cancelling (20 to 23), unknown and null statuses get R.color.color_99.
     */
    val stateColor: Int
        get() = when (orderStatus) {
            0, 1, 2, 3, 9, 10, 11, 12, 13, 15, 16 -> R.color.colorAccent
            else -> R.color.color_99
        }

    /**
     * The input is classified by plain string prefix against today's and tomorrow's "yyyy-MM-dd",
     * so it must begin with a date in that exact form to get the short forms. An input starting
     * with today's date shows only "HH:mm", one starting with tomorrow's date shows "明天 HH:mm",
     * and anything else, including null, falls through to the full date-and-time form.
     */
    fun parseTime(time: String?): String {
        val calendar = Calendar.getInstance()
        val today = toTime(calendar.timeInMillis, "yyyy-MM-dd")
        // Calendar is lenient by default, so adding one to the day of the month rolls past the
        // month end; for example, day 31 of a 31-day month becomes day 1 of the next month.
        calendar.set(Calendar.DAY_OF_MONTH, calendar[Calendar.DAY_OF_MONTH] + 1)
        val tomorrow = toTime(calendar.timeInMillis, "yyyy-MM-dd")
        val parserTime = parserTime(time)
        return if (time?.startsWith(today) == true) {
            toTime(parserTime, "HH:mm")
        } else if (time?.startsWith(tomorrow) == true) {
            "明天 ${toTime(parserTime, "HH:mm")}"
        } else {
            toTime(parserTime, "yyyy-MM-dd HH:mm")
        }
    }

    /**
     * The field mapping is not name-for-name: discountAmount takes couponMerCost, freeCost takes
     * freeShipCosst, and discountPrice takes isMons. Nullable numbers default to 0.0, and the two
     * text costs are parsed as described on kilometreCost.
     */
    fun castCallOrderBody(): CallOrderBody = CallOrderBody().also {
        it.orderType = orderType
        it.discountAmount = couponMerCost
        it.serviceCost = serviceCost
        it.kilometreCost = kilometreCost?.toDoubleOrNull() ?: 0.0
        it.weightCost = weightCost?.toDoubleOrNull() ?: 0.0
        it.runCost = runCost
        it.goodsAmount = goodsAmount
        it.paymentPrice = paymentPrice?:0.0
        it.tailPrice = tailPrice?:0.0
        it.fullSub = fullSub
        it.freeCost = freeShipCosst
        it.discountPrice = isMons?:0.0
        it.startLatitude = startLatitude?:0.0
        it.startLongitude = startLongitude?:0.0
    }

    /**
     * The order of writes here defines the parcel layout that the Parcel constructor reads.
     * Nullable numbers use writeValue so that null can be restored, while non-null primitives use
     * the typed writers.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeValue(orderStatus)
        parcel.writeInt(orderType)
        parcel.writeInt(helperType)
        parcel.writeString(helperTypeName)
        parcel.writeInt(buyWay)
        parcel.writeInt(buyType)
        parcel.writeDouble(serviceCost)
        parcel.writeDouble(packingPrice)
        parcel.writeValue(isMons)
        parcel.writeValue(isFloor)
        parcel.writeInt(stockUpTime)
        parcel.writeDouble(runCost)
        parcel.writeDouble(freeShipCosst)
        parcel.writeValue(runBeforeCost)
        parcel.writeValue(merchantMinCost)
        parcel.writeValue(estimatedCost)
        parcel.writeValue(discountAmount)
        parcel.writeValue(paymentPrice)
        parcel.writeValue(tailPrice)
        parcel.writeDouble(goodsAmount)
        parcel.writeString(userId)
        parcel.writeString(helpeTime)
        parcel.writeString(outTradeNo)
        parcel.writeString(content)
        parcel.writeString(startAddressDetail)
        parcel.writeString(startContactPerson)
        parcel.writeString(startTelephoneNumber)
        parcel.writeValue(startLatitude)
        parcel.writeValue(startLongitude)
        parcel.writeValue(endLatitude)
        parcel.writeValue(endLongitude)
        parcel.writeString(isDelivery)
        parcel.writeString(endAddressDetail)
        parcel.writeString(endContactPerson)
        parcel.writeString(endTelephoneNumber)
        parcel.writeString(kilometreCost)
        parcel.writeString(weightCost)
        parcel.writeString(merchantLogo)
        parcel.writeInt(itemType)
        parcel.writeString(itemValue)
        parcel.writeInt(itemWeight)
        parcel.writeValue(isComplaint)
        parcel.writeString(orderRemark)
        parcel.writeString(merchantId)
        parcel.writeString(name)
        parcel.writeString(businessImg)
        parcel.writeString(redeemCode)
        parcel.writeString(helperId)
        parcel.writeString(helperName)
        parcel.writeString(helperPhone)
        parcel.writeString(contactNumber)
        parcel.writeString(payTime)
        parcel.writeString(merchantReceiptTime)
        parcel.writeString(writeOffTime)
        parcel.writeString(receiptTime)
        parcel.writeString(haveGoodsTime)
        parcel.writeString(pickTime)
        parcel.writeString(doorTime)
        parcel.writeString(payTailMoneyTime)
        parcel.writeString(deliverTime)
        parcel.writeString(userCancelTime)
        parcel.writeString(helperCancelTime)
        parcel.writeString(platformCancelTime)
        parcel.writeString(merchantCancelTime)
        parcel.writeString(createTime)
        parcel.writeDouble(fullSub)
        parcel.writeValue(cancelOrderReason)
        parcel.writeString(merchantPhone)
        parcel.writeString(sysDate)
        parcel.writeString(isHaveGoods)
        parcel.writeDouble(couponMerCost)
        parcel.writeFloat(newUserSub)
        parcel.writeSerializable(full)
        // These write the getter results, so only the first comma segment of each address reaches
        // the parcel.
        parcel.writeString(startAddress)
        parcel.writeString(endAddress)
        parcel.writeString(cancelOrderDescription)
        // Both lists travel as JSON strings rather than as parcelled elements, so Evaluate and
        // Goods need only be Gson-serialisable.
        parcel.writeString(Gson().toJson(comment))
        parcel.writeString(Gson().toJson(goodsList))
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Two orders with the same id are equal even if every other field differs, which matters for
     * list lookups and for sets built from Orders.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Order) return false

        return id == other.id
    }

    /**
     * This hashes id only, keeping it consistent with equals().
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Naming the companion CREATOR makes it the static CREATOR field that the Parcelable framework
     * looks up on Order.
     */
    companion object CREATOR : Parcelable.Creator<Order> {
        override fun createFromParcel(parcel: Parcel): Order {
            return Order(parcel)
        }

        /**
         * Returns an array of nulls of the requested size, for the framework to fill.
         */
        override fun newArray(size: Int): Array<Order?> {
            return arrayOfNulls(size)
        }
    }
}
