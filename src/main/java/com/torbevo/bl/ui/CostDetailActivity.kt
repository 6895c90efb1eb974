/*
 * Shows the itemized cost breakdown of one order passed in through the intent, with a button that
 * opens the pricing-rule screen. onCreate sets up the title and that button, then calls refreshUI
 * once to fill every row from the CallOrderBody and from extra intent values. Nothing updates the
 * rows afterwards. The order type decides which price rows appear and how they are labelled, while
 * the discount rows depend on both their amounts and the coupon flag.
 */
package com.torbevo.bl.ui

import android.os.Bundle
import android.util.Log
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.beans.CallOrderBody
import com.torbevo.bl.utils.getIsvisible
import com.torbevo.bl.utils.setIsvisible
import kotlinx.android.synthetic.main.activity_cost_detail.*
import org.jetbrains.anko.startActivity

class CostDetailActivity : TitleActivity() {
    /**
     * The cast throws on first access if the "data" extra is missing or has another type, which
     * happens in onCreate at the latest.
     */
    private val callOrderBody by lazy { intent.getSerializableExtra("data") as CallOrderBody }
    /**
     * Defaults to 0.0 when the extra is absent, and is shown only for order type 4.
     */
    private val bzfPrice by lazy { intent.getDoubleExtra("BZF", 0.0) }
    /**
     * Gates both discount rows, so with false they stay hidden even when the amounts are non-zero.
     */
    private val coupon by lazy { intent.getBooleanExtra("coupon", false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cost_detail)
        setTitle("查看明细")
        tv_right.text = "计价规则"
        tv_right.setOnClickListener {
            // the rule page takes type 1 for order type 0 and type 0 for every other order type
            startActivity<CostRuleActivity>("type" to if (callOrderBody.orderType == 0) 1 else 0, "data" to callOrderBody)
        }
        Log.e("-----------type", "${callOrderBody.orderType}")
        Log.e("-----------type", "${callOrderBody.startLatitude}")
        Log.e("-----------type", "${callOrderBody.startLongitude}")
        refreshUI()

    }

    private fun refreshUI() {
        with(callOrderBody) {
            // toInt truncates toward zero, so a fullSub of 5.8 becomes 5 and shows "-5 元".
            discount_tv.text = "${fullSub.toInt() * -1} 元"
            helper_discount_tv.text = "${freeCost.toInt() * -1} 元"
            // Uses the same truncated value, so a fullSub of 0.6 gives 0 and the row is hidden
            // even with a coupon.
            discount_ll.setIsvisible(fullSub.toInt() * -1 != 0 && coupon)
            line1.setIsvisible(discount_ll.getIsvisible())
            tvPriceContent0.text = "${(discountPrice * -1).format()}元"
            ll_price0.setIsvisible(discountPrice > 0 && coupon)
            line2.setIsvisible(ll_price0.getIsvisible())
            // Row 1 is shown for every order type, while row 2 is shown only by the branches
            // below.
            ll_price1.visible()
            v_price1.visible()
            tvPrice1.visible()
            tvPriceContent1.visible()
            tvCouponContent.text = "-" + discountAmount.format() + "元"
            // No branch runs for orderType values outside 0–4, so the row 1 label and amount keep
            // whatever they held before.
            if (orderType == 0) {
                tvPrice1.text = "帮手订金"
                tvPriceContent1.text = "${serviceCost.format()}元"
                // A null tailPrice counts as 0.0 and still shows the row, and only a negative tail
                // amount keeps it from being shown.
                if ((tailPrice ?: 0.0) >= 0) {
                    ll_price2.visible()
                    v_price2.visible()
                    tvPrice2.text = "尾款金额"
                    tvPriceContent2.text = "${tailPrice.format()}元"
                }
            } else if (orderType == 1) {
                tvPrice1.text = "跑腿费"
                ll_price2.visible()
                v_price2.visible()
                tvPriceContent1.text = "${kilometreCost.format()}元"
                tvPrice2.text = "重量费"
                tvPriceContent2.text = "${weightCost.format()}元"
            } else if (orderType == 2) {
                tvPrice1.text = "跑腿费"
                tvPriceContent1.text = "${kilometreCost.format()}元"
                // buyWay is compared as the string "0". The goods amount comes from a separate
                // "goodsAmount" extra, which defaults to 0.0.
                if (buyWay == "0") {
                    ll_price2.visible()
                    v_price2.visible()
                    tvPrice2.text = "商品金额"
                    tvPriceContent2.text = "${intent.getDoubleExtra("goodsAmount", 0.0).format()}元"
                }
            } else if (orderType == 3) {
                tvPrice1.text = "跑腿费"
                tvPriceContent1.text = "${kilometreCost.format()}元"
                ll_price2.visible()
                v_price2.visible()
                tvPrice2.text = "重量费"
                tvPriceContent2.text = "${weightCost.format()}元"
            } else if (orderType == 4) {
                tvPrice1.text = "跑腿费"
                tvPriceContent1.text = "${runCost.format()}元"
                ll_price1.visible()
                v_price1.visible()
                ll_price2.visible()
                v_price2.visible()
                // Only order type 4 shows the row filled from bzfPrice.
                ll_priceBzf.visible()
                v_priceBzf.visible()
                tvPriceContentBzf.text = "${bzfPrice.format()}元"
                tvPrice2.text = "商品金额"
                // The goods amount for this type comes from the "originalPrice" extra, not from
                // callOrderBody.
                tvPriceContent2.text = "${intent.getDoubleExtra("originalPrice", 0.0).format()}元"
            }

            // The total is taken from paymentPrice as given, not summed from the rows above.
            tvAllPrice.text = "合计:${paymentPrice.format()}元"
            // Read as a Float extra, so a value stored under another type falls back to 0, and a
            // value of 0 hides the row below.
            val subm = intent.getFloatExtra("subm", 0.0f)
            newUserSub.text = "-${subm.format()}元"
            discount_ll0.setIsvisible(subm > 0)

        }
    }
}
