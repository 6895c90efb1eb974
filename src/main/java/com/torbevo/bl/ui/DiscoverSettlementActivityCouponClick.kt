/*
 * Opens coupon selection on the settlement screen. Without a stored userId, it starts
 * LoginActivity for a result with request code 22. Otherwise it shows ChooseCouponDialog with the
 * order body, the coupon list and the originalPrice extra. The dialog callback writes back into
 * the activity: type 1 applies the chosen coupon and type 0 clears all selections. Both types
 * recompute the price before tvPriceView shows paymentPrice.
 */
package com.torbevo.bl.ui

import android.view.View
import android.widget.TextView
import cn.kt.baselib.utils.format
import com.torbevo.bl.R
import com.torbevo.bl.dialogs.ChooseCouponDialog
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class DiscoverSettlementActivityCouponClick(private val activity: DiscoverSettlementActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty())
            activity.startActivityForResult<LoginActivity>(22)
        else {
            val chooseCouponDialog = ChooseCouponDialog()
            // originalPrice falls back to 0.0 when the intent has no such extra.
            chooseCouponDialog.withArguments(
                "data" to activity.callOrderBody,
                "coupons" to activity.coupons,
                "originalPrice" to activity.intent.getDoubleExtra("originalPrice", 0.0)
            )
            chooseCouponDialog.setDialogListener { type, coupon ->
                if (type == 1) {
                    // A type 1 callback with a null coupon changes nothing here, but tvPriceView
                    // is still rewritten below.
                    if (coupon != null) {
                        activity.isUse = 0
                        activity.callOrderBody.discountAmount = coupon.money
                        activity.callOrderBody.userCouponId = coupon.id
                        // activity.coupon becomes true only for useType 1, while the clearing path
                        // (type 0) always sets it true.
                        activity.coupon = coupon.useType == 1
                        activity.getOrderPrice()
                        // discountAmount is formatted with two decimals, so 5.0 shows as 已优惠5.00元.
                        activity.footerView.findViewById<TextView>(R.id.tvCouponPrice1).text =
                            "已优惠${activity.callOrderBody.discountAmount.format("#0.00")}元"
                    }
                } else if (type == 0) {
                    activity.coupons.forEach { it.isSelected = false }
                    activity.isUse = 1
                    activity.callOrderBody.discountAmount = 0.0
                    activity.callOrderBody.userCouponId = ""
                    activity.footerView.findViewById<TextView>(R.id.tvCouponPrice1).text = "请选择优惠券"
                    activity.coupon = true
                    activity.getOrderPrice()
                }
                // This runs for every callback type after any getOrderPrice call, so it shows
                // whatever paymentPrice holds at that point.
                activity.findViewById<TextView>(R.id.tvPriceView).text =
                    activity.callOrderBody.paymentPrice.toString()
            }
            chooseCouponDialog.show(activity.supportFragmentManager, "ccd")
        }
    }
}
