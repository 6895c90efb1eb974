/*
 * Holds the server endpoint addresses used for network requests, each built from the shared base
 * address plus a fixed path. BASE_URL re-reads Api.BASE_URL on every access, but every other
 * address is computed once, when the object is first initialized, so each one keeps whatever base
 * address was current at that moment. Only delivery_time ignores the base: it is a complete
 * external routing address to be filled in with coordinates before use.
 */
package com.torbevo.bl.constant

import com.torbevo.bl.net.Api

object HttpConstant {
    /**
     * Custom getter, so nothing is stored here; reading it after Api.BASE_URL changes returns the
     * new value, while SERVICE_TYPE and the others keep the old prefix.
     */
    val BASE_URL get() = Api.BASE_URL

    /*** 找帮手Fragment接口*/
    val SERVICE_TYPE = BASE_URL + "user/getServiceType"

    /*** 推荐帮手*/
    val FIND_RECOMMEND = BASE_URL + "user/getHelpers"

    /*** 推荐下单*/
    val FIND_ADD_ORDER = BASE_URL + "user/orderRecord/addOrder"

    /*** 查询上山费用*/
    val FIND_UPHILL_FEE = BASE_URL + "user/upPriceSet"

    /*** 发现Fragment接口*/
    val DISCOVER_CLASSIFICATION = BASE_URL + "user/userCoupon/getTypeList"
    val LOTTERY_LIST = BASE_URL + "user/userActivity/getPrizeList"

    val SYSTIME = BASE_URL + "user/activityUser/getSysTime"


    val ACTIVITYFORHOMECONPON = BASE_URL + "user/activityUser/userActivityForHomeConpon" //找帮手底部活动

    val USER_FOR_HOME = BASE_URL + "user/activityUser/getUserActivityForHome" //找帮手模块通用活动跳转
    val USER_FOR_MERCHANTID = BASE_URL + "user/activityUser/getUserActivityForHomeMerchantId" //找帮手首页商户身份跳转
    /**
     * Same path as LOTTERY_RESULT, so both constants point at one endpoint.
     */
    val LOTTERY_START = BASE_URL + "user/userActivity/luckyDraw" //开始抽奖
    /**
     * 会员
     */

    /*** 我的个人信息*/
    val MINE_USER_INFO = BASE_URL + "user/getById"
        ///用户信息

    val MEMBER_VIP_ALL = BASE_URL + "user/getVIPList" //获取会员列表（所有）
    val MEMBER_COUPON = BASE_URL + "user/userCoupon/getMemberCouponAndCommonCoupon" //会员专享

    /**
     * Identical to LOTTERY_START; either constant sends the request to the same address.
     */
    val LOTTERY_RESULT = BASE_URL + "user/userActivity/luckyDraw" //抽奖结果

    val LOTTERY_ADDRESS = BASE_URL + "user/userActivity/insertAddressForLuckyDraw" //中奖收获地址

    val LOTTERY_ONE_MORE_TIME = BASE_URL + "user/userActivity/isSYTimes" //开始第2次抽奖验证


    /*** 新增评论*/
    val EVALUATE_ADD = BASE_URL + "user/commentRecord/add"

    /*** 获取商品规格*/
    val SPECIFICATION = BASE_URL + "user/merchantGoods/getGoodsSpec"
    /*** 获取商品详情*/
    val COMMODITY_DETAIL = BASE_URL + "user/merchantGoods/getGoodsDetail"
    /*** 获取购物车列表*/
    val SHOP_CART = BASE_URL + "user/shoppingcar/getShoppingCar"

    /*** 添加购物车*/
    val ADD_SHOP_CART = BASE_URL + "user/shoppingcar/addShoppingCar"
    /*** 清空购物车列表*/
    val CLEAR_SHOP_CART = BASE_URL + "user/shoppingcar/emptyShoppingCar"

    /*** 减去购物车列表商品*/
    val REDUCE_COMMODITY_IN_SHOP_CART = BASE_URL + "user/shoppingcar/subtractShoppingCar"
    /*** 评论列表*/
    val BUSINESS_COMMENT = BASE_URL + "user/commentRecord/merchantRecord"
    /*** 获取热门推荐列表*/
    val GET_MERCHANT_RECOMMEND = BASE_URL + "user/merchantRecommend/getMerchantRecommend"
    /*** 获取消息列表*/
    val GET_MESSAGE_LIST = BASE_URL + "user/tUserHelperMerchantNotice/getPushInfo"
    /*** 根据商家GEO获取地区ID列表*/
    val GET_UACTIVITY_AREAID = BASE_URL + "user/activityUser/getUserActivityAreaId"
    /*** 获取商家详情*/
    val BUSINESS_INFO = BASE_URL + "user/merchant/getMerchantDetail"
    /*** 获取推荐内商家列表*/
    val BUSINESS = BASE_URL + "user/merchant/getMerchant"
    val ADDRESS_LIST = BASE_URL + "user/userAddress/getAddress"
    /*** 搜索商家*/
    val SEARCH_BUSINESS = BASE_URL + "user/merchantGoods/searchMerchants"

    /*** 计算外卖订单总价*/
    val CALCULATE_THE_PRICE = BASE_URL + "user/orderRecord/getOrderPrice"
    /*** 帮助单体位置*/
    val HELPER_LOCATION = BASE_URL + "user/helper/realTimePosition"
    /*** 代金券列表*/
    val COUPONS_LIST = BASE_URL+"user/activityUser/userConpons"
    /*** 获取券*/
    val GET_COUPONS = BASE_URL+"user/activityUser/getConpons"

    /**
     * Template with four %f slots, filled in order as the origin pair and then the destination
     * pair. For example, String.format(delivery_time, 120.1, 30.2, 120.3, 30.4) yields
     * origin=120.100000,30.200000, because %f prints six decimals. It is a var, so reassigning it
     * changes all later formatting.
     */
    var delivery_time = "https://restapi.amap.com/v4/direction/bicycling?origin=%f,%f&destination=%f,%f&key=YOUR_AMAP_KEY"
    /*** 是否领取过此券*/
    val isGetConpon = BASE_URL + "user/activityUser/isGetConpon"
}
