package com.torbevo.bl.fragments

import java.io.Serializable

/** What OptimumBenefitFragment asks the coupons for: the order's type, route, buy way and goods amount. */
class CouponInfo(
    val type: String,
    val startLat: Double?,
    val startLng: Double?,
    val endLat: Double,
    val endLng: Double,
    val buyWay: String,
    val goodsAmount: Double
) : Serializable
