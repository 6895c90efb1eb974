/*
 * Binds goods rows on the settlement screen with image, name, price, count, sales and a discount
 * tag. The coupon flag, set through refresh, is read on every bind: true shows the discounted
 * price with the struck-through original, and false shows only the original price.
 */
package com.torbevo.bl.adapters

import android.graphics.Paint
import android.text.TextUtils
import android.widget.TextView

import cn.kt.baselib.utils.format

import com.torbevo.bl.R
import com.torbevo.bl.beans.Goods
import com.torbevo.bl.utils.GlideUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView

class SettlementGoodsAdapter(data: ArrayList<Goods>) : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_list_settlement_shop_goods, data) {
    /**
     * Starts true, so rows show discounted prices until refresh(false) is called.
     */
    private var coupon = true
    override fun convert(helper: BaseViewHolder, item: Goods?) {
        val sdvImage = helper.getView<SimpleDraweeView>(R.id.image)
        if (!TextUtils.isEmpty(item?.image)) {
            GlideUtils.showImageViewToRound5(mContext, item?.image,sdvImage)
        }
        helper.setText(R.id.tvTitle, item?.name)
                .setText(R.id.tvPrice, "¥" + format(item?.goodsPrice, "#0.00"))
                .setText(R.id.tvNumber, "x" + item?.count)
                .setText(R.id.oldPrice, "¥" + format(item?.originalPrice, "#0.00"))
                .setText(R.id.tag, if (item?.goodsPrice == item?.originalPrice) "折" else "减")
        // If converting saleNumber throws, the raw value is shown instead, without the sold
        // prefix.
        try {
            val saleNumber = item?.saleNumber
            helper.setText(R.id.tvSellInfo, "已售 " + (saleNumber?.toInt() ?: 0))
        } catch (e: Exception) {
            helper.setText(R.id.tvSellInfo, item?.saleNumber)
        }
        // The tag shows only when the prices differ and coupon is on; for example, price 8.00
        // against original 10.00 with coupon true shows "折" and "¥10.00".
        if (item?.goodsPrice != item?.originalPrice) {
            helper.setText(R.id.tag, "折")
                    .setBackgroundRes(R.id.tag, R.drawable.steelement1)
                    .setGone(R.id.tag, coupon)
        } else {
            helper.setGone(R.id.tag, false)
        }
        // item!! throws on a null item, so the list must hold no null entries.
        helper.setGone(R.id.oldPrice, item!!.goodsPrice < item.originalPrice && coupon)
        val paint = helper.getView<TextView>(R.id.oldPrice)
                .paint
        paint.flags = Paint.STRIKE_THRU_TEXT_FLAG //中划线
        // With coupon off, the original price replaces the discounted price written earlier in
        // this method.
        if (!coupon) {
            helper.setText(R.id.tvPrice, "¥" + format(item.originalPrice, "#0.00"))
        }
    }

    /**
     * Rebinds every row, because coupon changes how each row is drawn.
     */
    fun refresh(coupon: Boolean) {
        this.coupon = coupon
        notifyDataSetChanged()
    }

}
