/*
 * Applies the shop-detail reply to ShopDetailActivity. It stores the shop in mShop and keeps
 * sendPrice, collectionCode and newUserSubMoney on the activity. It then fills the header images,
 * name, collect button, lucky-draw banner and new-customer badge, and restyles a tagged coupon row
 * if one exists. Finally it hands the shop to every attached ShopGoodsFragment and calls cartHint.
 * A null reply only clears mShop and logs.
 */
package com.torbevo.bl.ui

import android.graphics.Color
import android.support.v4.graphics.drawable.DrawableCompat
import android.util.Log
import android.view.View
import android.widget.TextView
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.beans.Shop1
import com.torbevo.bl.fragments.ShopGoodsFragment
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.utils.GlideUtils
import com.torbevo.bl.utils.setIsvisible
import com.torbevo.bl.views.FlowLayout
import java.lang.reflect.Type
import java.math.BigDecimal

class GetDataResponseSubscriber(
    val activity: ShopDetailActivity,
    // 是否显示 response 中的 msg
    private val errorToast: Boolean,
    private val helper: RequestHelper,
    private val type: Type,
    helper1: RequestHelper,
    type1: Type
) : RespSubscriber<Shop1?>(helper1, type1) {

    override fun showToast() = errorToast

    override fun onSuccess(data: Shop1?, msg: String?) {
        // mShop is assigned before the null check, so a null reply also clears any shop loaded
        // earlier.
        activity.mShop = data
        // Logs "null" when the response carries no shop; the null check below skips the rest.
        Log.e("----mshop", activity.mShop?.toStri() ?: "null")
        Log.e("----mshop", "111111111111111111111")
        if (data != null) {
            Log.e("----mshop", "2222222222222222222222")
            // findViewWithTag searches only this flow's subtree and returns null when no view
            // there carries the tag; the let below then skips the restyle.
            val isGetConpons = activity.findViewById<FlowLayout>(R.id.ll_discount_info)
                .findViewWithTag<View>("isGetConpons")
            isGetConpons?.let {
                // isGetConpons == 1 leaves the row unselected and greys its line, amount and
                // button; any other value selects it without resetting colours.
                isGetConpons.isSelected = data.isGetConpons != 1
                if (!isGetConpons.isSelected) {
                    val line = isGetConpons.findViewById<View>(R.id.line)
                    DrawableCompat.setTint(line.background, Color.parseColor("#F3F3F3"))
                    isGetConpons.findViewById<TextView>(R.id.mBondMoneyTv)
                        .setTextColor(Color.parseColor("#A5A5A5"))
                    isGetConpons.findViewById<TextView>(R.id.btn).setTextColor(Color.parseColor("#A5A5A5"))
                }
            }
            // A missing sendingPrice becomes 0.0. The local string rounds half-up to two places,
            // so 5.125 gives "5.13".
            activity.sendPrice = data.sendingPrice ?: 0.0
            val sendPrice = BigDecimal(activity.sendPrice).setScale(2, BigDecimal.ROUND_HALF_UP)
                .toString()
            val headUrl: String? = data.image

            GlideUtils.showImageView5(activity, headUrl, activity.findViewById(R.id.svBg))
            GlideUtils.showImageViewToRound5(activity, headUrl, activity.findViewById(R.id.headView))

            val flTail = activity.findViewById<FlowLayout>(R.id.ll_discount_info)
            // The header image URL is kept as the discount flow's tag.
            flTail.tag = headUrl

            activity.findViewById<TextView>(R.id.tvName).text = data.name
            // A missing code defaults to 1, while the button is selected only for exactly 0, so a
            // null code shows as not collected.
            activity.collectionCode = data.collectionCode ?: 1
            activity.findViewById<TextView>(R.id.tvCollect).apply {
                isSelected = data?.collectionCode != null && data?.collectionCode == 0
            }

            // The threshold is 0.1: a value of 0.05 hides the banner, while 0.1 shows it with the
            // amount in the "#0.00" pattern.
            if (data.fullOfDraw < 0.1) {
                gone(activity.findViewById(R.id.ll_fullCj))
            } else {
                visible(activity.findViewById(R.id.ll_fullCj))
                activity.findViewById<TextView>(R.id.tv_fullCjPrice).text =
                    "满" + format(data.fullOfDraw, "#0.00") + "抽奖1次"
            }

            activity.newUserSubMoney = data.newUserSub.subMoney
            // The badge is visible only when both subMoney and times are positive, but its text is
            // set either way.
            activity.findViewById<TextView>(R.id.newUserSub)
                .setIsvisible(activity.newUserSubMoney > 0 && data.newUserSub.times > 0)
            activity.findViewById<TextView>(R.id.newUserSub).text =
                "新客减" + format(activity.newUserSubMoney) + "元"

            // Only fragments already attached at this moment receive the shop; cartHint runs after
            // all of them have it.
            val fragments = activity.supportFragmentManager.fragments
            for (fragment in fragments) {
                if (fragment is ShopGoodsFragment) {
                    fragment.setShopData(activity.mShop)
                }
            }
            activity.cartHint()
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
