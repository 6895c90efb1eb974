/*
 * Handles the shop-info reply for ShopDetailActivity; a body that does not report success changes
 * nothing. On success it stores data in shopInfoBean, gives fullSubMap to every attached
 * ShopGoodsFragment and calls cartHint. It then builds the discount UI: claimable coupon rows in
 * couponflow, coupon-name and full-reduction tags in ll_discount_info, the errand price through
 * AppMode, and the sales/average/distance line. The coupon rows read activity.mShop, so their
 * claimed style depends on whether the shop-detail reply has already arrived.
 */
package com.torbevo.bl.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.support.v4.app.Fragment
import android.support.v4.graphics.drawable.DrawableCompat
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.base.AppMode
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.ShopInfoBean
import com.torbevo.bl.fragments.ShopGoodsFragment
import com.torbevo.bl.views.FlowLayout
import com.lzy.okgo.model.Response
import org.jetbrains.anko.dip
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

internal class ShopInfoCallback(internal val activity: ShopDetailActivity) :
    JsonCallback<ShopInfoBean>() {
    @SuppressLint("SetTextI18n")
    override fun onSuccess(response: Response<ShopInfoBean>) {
        if (response.body().isSuccess) {
            // A successful body must carry data, because !! throws otherwise.
            activity.shopInfoBean = response.body().data!!
            Log.e("-------", activity.shopInfoBean.toString())
            Log.e("-------id", activity.shopInfoBean.id.toString())
            val fragments: List<Fragment> = activity.supportFragmentManager.fragments
            for (fragment in fragments) {
                if (fragment is ShopGoodsFragment) {
                    fragment.setShopFullMap(activity.shopInfoBean.fullSubMap)
                }
            }
            activity.cartHint()
            val data = response.body().data
            // The banner is shown only when mShop is loaded and fullOfDraw is positive; this code
            // never hides it.
            if (activity.mShop != null) {
                if (activity.mShop!!.fullOfDraw > 0) {
                    visible(activity.findViewById(R.id.ll_fullCj))
                    activity.findViewById<TextView?>(R.id.tv_fullCjPrice).text =
                        "满" + format(activity.mShop!!.fullOfDraw) + "抽奖一次"
                }
            }
            // Only coupons with a positive moneyOne become claim rows; a null data or couponMap
            // gives none.
            val coupons = data?.couponMap?.filter { it.moneyOne>0 } ?: emptyList()
            for (i in coupons.indices) {
                val d = coupons[i]
                val child: View =
                    activity.layoutInflater.inflate(R.layout.child_discount, null)
                val mBondMoneyTv = child.findViewById<TextView>(R.id.mBondMoneyTv)
                mBondMoneyTv.text = format(d.moneyOne) + "元优惠券"

                // Each row gets its own listener holding its coupon and view, so the claim reply
                // restyles exactly the row that was tapped.
                child.setOnClickListener(CouponClickListener(this, d, child))
                // The tag lets GetDataResponseSubscriber find a row with findViewWithTag and
                // restyle it later.
                child.tag = "isGetConpons"
                // Unselected means claimed. A loaded shop with isGetConpons == 1 greys the row;
                // otherwise the row stays selected and gets the red line tint.
                child.isSelected = !(activity.mShop != null && activity.mShop!!.isGetConpons == 1)
                if (!child.isSelected) {
                    val line = child.findViewById<View>(R.id.line)
                    DrawableCompat.setTint(line.background, Color.parseColor("#F3F3F3"))
                    child.findViewById<TextView>(R.id.mBondMoneyTv)
                        .setTextColor(Color.parseColor("#A5A5A5"))
                    child.findViewById<TextView>(R.id.btn)
                        .setTextColor(Color.parseColor("#A5A5A5"))
                } else {
                    val line = child.findViewById<View>(R.id.line)
                    DrawableCompat.setTint(line.background, Color.parseColor("#FF7E7A"))
                }
                // Rows are inserted at index 1, so couponflow must already hold a child at index
                // 0. Each new row goes ahead of earlier ones: coupons A then B end up as
                // [existing, B, A].
                activity.findViewById<FlowLayout>(R.id.couponflow).addView(child, 1)
            }
            val helperOld: Double? = data?.freeRunPirceOld
            val helperNew: Double? = data?.freeRunPirce
            AppMode.setHelperPrice(activity.findViewById<TextView>(R.id.mPaoTuiPriceTv), helperOld, helperNew)
            // 24dp is passed as each tag's height and 4dp as its side padding; both are converted
            // to pixels once for every tag below.
            val margin = activity.dip(24)
            val padding = activity.dip(4)
            val parseColor = Color.parseColor("#E82211")
            // This filter is on the name alone, so a named coupon with a positive moneyOne shows
            // both as a claim row and as a tag.
            val coupons1 = data?.couponMap?.filter { it.couponName.isNotEmpty() } ?: emptyList()
            for (i in coupons1.indices) {
                val couponName = coupons1[i]
                val tv = TextView(activity)
                tv.setBackgroundResource(R.drawable.bg_man_fan_list)
                tv.text = couponName.couponName
                tv.textSize = 10f
                tv.setPadding(padding, 0, padding, 0)
                tv.singleLine = true
                tv.gravity = Gravity.CENTER
                tv.textColor = parseColor
                activity.findViewById<FlowLayout>(R.id.ll_discount_info)
                    .addView(tv, wrapContent, margin)
            }
            // Each full-reduction string becomes a tag styled the same way as the coupon-name
            // tags.
            val couponFull = data?.fullSubMap ?: emptyList()
            for (i in couponFull.indices) {
                val couponFullDesc = couponFull[i]
                val tv = TextView(activity)
                tv.setBackgroundResource(R.drawable.bg_man_fan_list)
                tv.text = couponFullDesc
                tv.textSize = 10f
                tv.setPadding(padding, 0, padding, 0)
                tv.singleLine = true
                tv.gravity = Gravity.CENTER
                tv.textColor = parseColor
                activity.findViewById<FlowLayout>(R.id.ll_discount_info)
                    .addView(tv, wrapContent, margin)
            }
            val childNum =
                activity.findViewById<FlowLayout>(R.id.ll_discount_info).childCount
            // The flow is hidden only when it ends with no children at all, counting any it held
            // before these loops.
            if (childNum == 0) {
                gone(activity.findViewById(R.id.ll_discount_info))
            }
            // The info line joins the sale count, the average spend in the "#0.00" pattern and km,
            // separated by fixed runs of spaces. It is kept in activity.info and shown in tvInfo.
            if (data != null) {
                activity.info =
                    "已售" + data.saleNamber + "   人均消费 ¥" + format(
                        data.persionAverage,
                        "#0.00"
                        ) + "    " + data.km
                activity.findViewById<TextView?>(R.id.tvInfo).text = activity.info
            }
        }
    }
}
