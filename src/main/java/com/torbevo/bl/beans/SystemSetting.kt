/*
 * Holds read-only pricing coefficients, limits and flags, each nullable and defaulting to 0.0 or
 * 0. Only id comes through the constructor, so the other fields keep their defaults unless
 * something outside a Kotlin constructor call assigns them.
 */
package com.torbevo.bl.beans

class SystemSetting(
        val id: String = "") {
    //每小时价格系数
    val hourlyPrice: Double? = 0.0
    //搬家价格系数
    val hamalPrice: Double? = 0.0
    //包年会员期限
    val memberDate: String = ""
    //包年会员金额
    val memberPrice: Double? = 0.0
    //家政服务系数
    val homemakingPrice: Double? = 0.0
    //免费公里
    val freeKilometer: Double? = 0.0
    //传单发放系数
    val flyerPrice: Double? = 0.0
    //其他基础公里单价
    val otherPrice: Double? = 0.0
    val weightPrice: Double? = 0.0
    //优惠券数量
    val couponNumber: Int? = 0
    val beBill: Int? = 0
    val basicsWeight: Double? = 0.0
    val startScope: Double? = 0.0
    //基础价格
    val basicsPrice: Double? = 0.0
    //续重价格
    val surpassPrice: Double? = 0.0
    val surpassKilometerPrice: Double? = 0.0
    /**
     * This flag and the one below are Int rather than Boolean, defaulting to 0.
     */
    val isBeInviteCoupon: Int? = 0
    val isInviteCoupon: Int? = 0
}
