/*
 * Holds one order form and flattens it into a string-to-string map through toMap, which chooses
 * the keys by orderType. The mutable properties are filled in first and then read by toMap. The
 * helpeTime getter swaps the marker "1" for the current time on every read, so the time is taken
 * when the map is built. Money amounts go through the library format extension, while ints and
 * coordinates use string templates. Implementing Serializable lets the whole object be written
 * with Java serialization.
 */
package com.torbevo.bl.beans

import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.toTime
import java.io.Serializable

class CallOrderBody: Serializable {
    /**
     * Read only in the orderType 0 branch, and sent there even while it still holds the default
     * -1.
     */
    var helperType:Int =-1
    var orderType:Int=0//订单类型
    var content:String="" //内容
    var serviceCost:Double=0.0 //费用
    var userId:String=""//用户id
    var startAddress:String=""
    var startAddressDetail:String=""
    var startLongitude:Double=0.0
    var startLatitude:Double=0.0
    var startContactPerson:String=""//联系人姓名
    var startTelephoneNumber:String=""//联系人手机号
    var endAddress:String=""
    var endAddressDetail:String=""
    var endLongitude:Double=0.0
    var endLatitude:Double=0.0
    var endContactPerson:String=""//联系人姓名
    var endTelephoneNumber:String=""//联系人手机号
    var itemValue:String=""//商品价格（即商品金额）
    var itemType:Int=-1//物品类型
    var itemId:Int=-1//物品id，不存在则为-1
    var itemWeight:Int = 0//商品重量
    var buyType:String=""//购买类型
    /**
     * toMap compares this with "0" and "1". Any other value falls to its else branch, which reuses
     * the end coordinates as the start.
     */
    var buyWay:String=""//1自买自送，0先垫后送
    var paymentPrice:Double=0.0//总金额
    var runCost:Double=0.0//跑腿费
    var weightCost:Double=0.0//商品重量费
    var kilometreCost:Double=0.0//商品里程费
    /**
     * Nullable with a -1.0 default, and toMap never reads it.
     */
    var tailPrice:Double?=-1.0//尾款费用
    var estimatedCost:Double=0.0//垫付费用
    /**
     * slFee and ssFee are sent as isUpFloor and isUpMouth for orderTypes 1, 2 and 3. orderType 4
     * sends a literal "0" for both instead.
     */
    var slFee:Int=0//是否上楼0否1是(默认0)
    var ssFee:Int=0//是否上口0否1是(默认0)
    var merchantId:String=""//店铺id
    var goodsAmount:Double=0.0//商品费用
    var merchantSellRecords:String=""
    /**
     * In orderType 4, exactly "0" selects the branch that sends the end address. Any other value
     * makes toMap build the end point from the start fields.
     */
    var isDelivery:String=""//是否自配送0是1否
    var discountAmount:Double=0.0//优惠金额
    var userCouponId:String=""//用户优惠券id
    /**
     * The stored value stays "1", so every read produces a fresh timestamp. Two reads a minute
     * apart can give different strings.
     */
    var helpeTime:String=""//下单时间【1表示现在】
        get() {
            // Only the exact string "1" is replaced. Any other text, including a time chosen
            // earlier, is returned unchanged.
            return if (field == "1")
                System.currentTimeMillis().toTime("yyyy-MM-dd HH:mm")
            else
                field
        }
    /**
     * Sent as-is for orderTypes 1 to 3. orderType 4 ignores this field and derives isUse from
     * userCouponId instead.
     */
    var isUse:Int=1//0不使用卡，1使用
    /**
     * toMap reads this only in orderType 4, where it is sent under the merchantSellRecords key.
     */
    var cardIds:String=""//使用卡id列表
    var distance:Double=0.0
    var orderRemark:String=""//订单备注
    /**
     * toMap puts none of the fields from here to the end of the list into the map, and it also
     * skips tailPrice, distance and itemId.
     */
    var fullSub: Double = 0.0
    var discountPrice: Double = 0.0
    var freeCost: Double = 0.0
    var totalPrice: Double = 0.0
    var runBeforeCost: Double = 0.0
    var merchantMinCost: Double? = 0.0
    var redPackage: String = ""//红包
    var shipPayValue: String = ""//运费
    var commodityTotal: String = ""//件数
    var deliveryTime: String = ""//派送时间
    var deliveryCost: String = ""//配送费用
    var packageCost: String = ""//打包费用
    var preferentialCost: String = ""//平台优惠券
    var trashRecyclingPreferential: String = ""//快递垃圾回收优惠
    var tollStationCost: String = ""//通行费用

    fun toMap(): Map<String, String> {
        // These three keys go out for every order type, and sysUserId is always the constant "1".
        val map= mutableMapOf(
            "userId" to userId,
            "orderType" to "$orderType",
            "sysUserId" to "1"
            )
        // userCouponId and orderRemark are only added when they are non-empty. discountAmount is
        // always added, even when it is 0.0.
        if(userCouponId.isNotEmpty()){
            map["userCouponId"]=userCouponId
        }
        map["discountAmount"]=discountAmount.format()
        if (orderRemark.isNotEmpty()){
            map["orderRemark"]=orderRemark
        }
        // Each branch only adds keys on top of the shared ones. An orderType outside 0 to 4
        // matches no branch, so the map keeps only the shared keys.
        when(orderType){
            0->{//跑腿
                map["helperType"]="$helperType"
                map["serviceCost"]="$serviceCost"
                map["content"]=content
                map["endAddress"]=endAddress
                map["endAddressDetail"]=endAddressDetail
                map["endLongitude"]="$endLongitude"
                map["endLatitude"]="$endLatitude"
                map["endContactPerson"]=endContactPerson
                map["endTelephoneNumber"]=endTelephoneNumber
                map["paymentPrice"]=paymentPrice.format()
                map["helpeTime"]=helpeTime
            }
            1->{//助送
                map["startAddress"]=startAddress
                map["startAddressDetail"]=startAddressDetail
                map["startLongitude"]="$startLongitude"
                map["startLatitude"]="$startLatitude"
                map["startContactPerson"]=startContactPerson
                map["startTelephoneNumber"]=startTelephoneNumber
                map["endAddress"]=endAddress
                map["endAddressDetail"]=endAddressDetail
                map["endLongitude"]="$endLongitude"
                map["endLatitude"]="$endLatitude"
                map["endContactPerson"]=endContactPerson
                map["endTelephoneNumber"]=endTelephoneNumber
                map["helpeTime"]=helpeTime
                map["ItemValue"]=itemValue
                map["itemType"]="$itemType"
                map["itemWeight"]="$itemWeight"
                map["paymentPrice"]=paymentPrice.format()
                map["weightCost"]=weightCost.format()
                map["kilometreCost"]=kilometreCost.format()
                map["runCost"]=runCost.format()
                map["isUpFloor"]="$slFee"
                map["isUpMouth"]="$ssFee"
                map["isUse"]="$isUse"
            }
            2->{//购买
                map["buyType"]=buyType
                map["endAddress"]=endAddress
                map["endAddressDetail"]=endAddressDetail
                map["endLongitude"]="$endLongitude"
                map["endLatitude"]="$endLatitude"
                map["endContactPerson"]=endContactPerson
                map["endTelephoneNumber"]=endTelephoneNumber
                map["buyWay"]=buyWay
                map["helpeTime"]=helpeTime
                map["paymentPrice"]=paymentPrice.format()
                map["runCost"]=runCost.format()
                map["isUpFloor"]="$slFee"
                map["isUpMouth"]="$ssFee"
                map["isUse"]="$isUse"
                // All three buyWay branches add both startLongitude and startLatitude. Only "0"
                // adds the merchant fields, and only "1" sends a start address.
                when (buyWay) {
                    "0" -> {//先垫后送
                        map["merchantId"]=merchantId
                        map["goodsAmount"]=goodsAmount.format()
                        map["merchantSellRecords"]=merchantSellRecords
                        map["startLongitude"]="$startLongitude"
                        map["startLatitude"]="$startLatitude"
                        map["runBeforeCost"]=runBeforeCost.format()//跑腿费
                        map["merchantMinCost"]=merchantMinCost.format()//起送费
                    }
                    "1" -> {//自买自送
                        map["content"]=content
                        map["estimatedCost"]=estimatedCost.format()
                        map["startAddress"]=startAddress
                        map["startAddressDetail"]=startAddressDetail
                        map["startLongitude"]="$startLongitude"
                        map["startLatitude"]="$startLatitude"
                    }
                    else -> {
                        map["content"]=content
                        map["estimatedCost"]=estimatedCost.format()
                        // The delivery point is copied in as the start. For example, endLongitude
                        // 113.2 makes startLongitude "113.2". This branch sends no startAddress
                        // key.
                        map["startLongitude"]="$endLongitude"//反过来传 自买跟收货地址一样
                        map["startLatitude"]="$endLatitude"   //反过来传 自买跟收货地址一样
                    }
                }
            }
            3->{//快递
                map["startAddress"]=startAddress
                map["startAddressDetail"]=startAddressDetail
                map["startLongitude"]="$startLongitude"
                map["startLatitude"]="$startLatitude"
                map["startContactPerson"]=startContactPerson
                map["startTelephoneNumber"]=startTelephoneNumber
                map["endAddress"]=endAddress
                map["endAddressDetail"]=endAddressDetail
                map["endLongitude"]="$endLongitude"
                map["endLatitude"]="$endLatitude"
                map["endContactPerson"]=endContactPerson
                map["endTelephoneNumber"]=endTelephoneNumber
                map["helpeTime"]=helpeTime
                map["ItemValue"]=itemValue
                map["itemType"]="$itemType"
                map["itemWeight"]="$itemWeight"
                map["paymentPrice"]=paymentPrice.format()
                map["weightCost"]=weightCost.format()
                map["kilometreCost"]=kilometreCost.format()
                map["runCost"]=runCost.format()
                map["isUpFloor"]="$slFee"
                map["isUpMouth"]="$ssFee"
                map["isUse"]="$isUse"
            }
            // This branch hard-codes buyWay "0" and both isUpFloor and isUpMouth as "0", whatever
            // the fields hold.
            4->{
                map["merchantId"]=merchantId
                map["goodsAmount"]=goodsAmount.format()
                // The merchantSellRecords key carries cardIds here, not the merchantSellRecords
                // field.
                map["merchantSellRecords"]=cardIds
                map["isDelivery"]=isDelivery
                map["buyWay"]="0"
                map["helpeTime"]=helpeTime
                map["runCost"]=runCost.format()
                map["paymentPrice"]=paymentPrice.format()
                map["isUpFloor"]="0"
                map["isUpMouth"]="0"
                // The value is inverted from the coupon id. For example, an empty userCouponId
                // sends "1", while "c9" sends "0".
                map["isUse"]=if (userCouponId.isEmpty()) "1" else "0"
                when (isDelivery) {
                    "0" -> {//商家配送
                        map["startLongitude"]="$startLongitude"
                        map["startLatitude"]="$startLatitude"
                        map["endAddress"]=endAddress
                        map["endAddressDetail"]=endAddressDetail
                        map["endLongitude"]="$endLongitude"
                        map["endLatitude"]="$endLatitude"
                        map["endContactPerson"]=endContactPerson
                        map["endTelephoneNumber"]=endTelephoneNumber

                        // startAddress is always sent blank here, while startAddressDetail and the
                        // start contact keep their values.
                        map["startAddress"]=""
                        map["startAddressDetail"]=startAddressDetail
                        map["startContactPerson"]=startContactPerson
                        map["startTelephoneNumber"]=startTelephoneNumber
                    }
                    else -> {
                        map["startLongitude"]="$startLongitude"
                        map["startLatitude"]="$startLatitude"
                        map["endLongitude"]="$startLongitude"
                        map["endLatitude"]="$startLatitude"
                        map["endContactPerson"]=startContactPerson
                        map["endTelephoneNumber"]=startTelephoneNumber

                        map["startAddress"]=""
                        map["startAddressDetail"]=startAddressDetail
                        map["startContactPerson"]=startContactPerson
                        map["startTelephoneNumber"]=startTelephoneNumber

                        map["endAddress"]=""
                        map["endAddressDetail"]=startAddressDetail
                    }
                }
            }
        }
        return map
    }
}
