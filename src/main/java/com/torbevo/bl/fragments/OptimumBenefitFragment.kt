package com.torbevo.bl.fragments

import android.os.Bundle
import com.torbevo.bl.beans.CallOrderBody
import com.torbevo.bl.dialogs.ChooseCouponDialog

/**
 * HelpBuyFragment's coupon list: ChooseCouponDialog asked with the route, buy way and goods amount
 * of the [CouponInfo] under "data"; the coupon chosen (or none) goes into the parent's order body
 * and the price is asked again.
 */
class OptimumBenefitFragment : ChooseCouponDialog() {
    /**
     * The CouponInfo under "data" is replaced by a CallOrderBody before super.onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val info = arguments?.getSerializable("data") as? CouponInfo
        if (info != null) {
            arguments!!.putSerializable("data", CallOrderBody().apply {
                orderType = 2
                // A missing start point is sent as 0.0.
                startLatitude = info.startLat ?: 0.0
                startLongitude = info.startLng ?: 0.0
                endLatitude = info.endLat
                endLongitude = info.endLng
                buyWay = info.buyWay
                goodsAmount = info.goodsAmount
            })
        }
        super.onCreate(savedInstanceState)
        setDialogListener { which, coupon ->
            val fragment = parentFragment as? HelpBuyFragment ?: return@setDialogListener
            // which 1 with a coupon applies it and which 0 clears it. Both ask for the price
            // again; any other answer changes nothing.
            if (which == 1 && coupon != null) {
                fragment.callOrderBody.userCouponId = coupon.id
                fragment.callOrderBody.discountAmount = coupon.money
                fragment.getOrderPrice()
            } else if (which == 0) {
                fragment.callOrderBody.userCouponId = ""
                fragment.callOrderBody.discountAmount = 0.0
                fragment.getOrderPrice()
            }
        }
    }
}
