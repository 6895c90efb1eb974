/*
 * Handles taps on the coupon control of HelpBuyFragment. Without a stored userId it sends the user
 * to LoginActivity for a result under request code 22. Otherwise it opens ChooseCouponDialog on
 * the fragment's callOrderBody. When the dialog answers, it applies or clears a coupon and then
 * asks the fragment to reprice the order through getOrderPrice.
 */
package com.torbevo.bl.fragments

import android.view.View
import android.widget.TextView
import cn.kt.baselib.utils.format
import com.torbevo.bl.R
import com.torbevo.bl.dialogs.ChooseCouponDialog
import com.torbevo.bl.ui.LoginActivity
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.support.v4.withArguments

internal class CouponClickListener(private val fragment: HelpBuyFragment) : View.OnClickListener{
    override fun onClick(p0: View?) {
        val uid = MMKV.defaultMMKV().decodeString("userId")
        if (uid.isNullOrEmpty()) {
            fragment.startActivityForResult(AnkoInternals.createIntent(fragment.requireActivity(), LoginActivity::class.java, emptyArray()), 22)
        } else {
            ChooseCouponDialog().withArguments("data" to fragment.callOrderBody).apply {
                // Type 1 with non-null data picks a coupon and type 0 removes it; any other type
                // is ignored.
                setDialogListener { type, data ->
                    if (type == 1) {
                        if (data != null) {
                            fragment.isUse = 0
                            // Only the coupon's money and id are set here, and the payable amount
                            // is left to the getOrderPrice call that follows.
                            fragment.callOrderBody.discountAmount = data.money
                            fragment.callOrderBody.userCouponId = data.id
                            fragment.getOrderPrice()
                        }
                    } else if (type == 0) {
                        fragment.callOrderBody.discountAmount = 0.0
                        fragment.callOrderBody.userCouponId = ""
                        fragment.callOrderBody.paymentPrice = fragment.callOrderBody.totalPrice
                        fragment.isUse = 1
                        fragment.requireView()
                            .findViewById<TextView>(R.id.tvCouponPrice1).text =
                            "暂无优惠"
                        // discountAmount was just zeroed, so this is the full totalPrice: a total
                        // of 12.5 shows as ¥12.50, and a negative total is shown as 0.00.
                        var price =
                            fragment.callOrderBody.totalPrice - fragment.callOrderBody.discountAmount
                        if (price < 0) {
                            price = 0.0
                        }
                        fragment.requireView().findViewById<TextView>(R.id.tvPriceView).text =
                            "¥" + format(price, "#0.00")
                        fragment.getOrderPrice()
                    }
                }
            }.show(fragment.childFragmentManager, "ccd")
        }

    }
}
