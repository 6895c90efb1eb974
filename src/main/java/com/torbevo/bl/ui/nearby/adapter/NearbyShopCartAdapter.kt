/*
 * Binds one shopping-cart line: the name, the spec, the current price, the quantity and the
 * product image. When the original price is higher than the current price, it also shows the
 * original price struck through. The add and delete buttons are registered as child-click targets,
 * so taps on them are reported per row.
 */
package com.torbevo.bl.ui.nearby.adapter

import android.content.Context
import android.graphics.Paint
import android.text.TextUtils
import android.widget.TextView

import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseHolder
import com.torbevo.bl.beans.nearby.NearbyShopCartBean
import com.torbevo.bl.utils.ImgLoadUtil

import java.math.BigDecimal

class NearbyShopCartAdapter(context: Context, data: List<NearbyShopCartBean.DataBean.ShoppingListBean>) : BaseAdapter<NearbyShopCartBean.DataBean.ShoppingListBean>(context, data) {

    override fun initLayout(viewType: Int)= R.layout.nearby_shop_cart_item

    override fun convert(holder: BaseHolder, item: NearbyShopCartBean.DataBean.ShoppingListBean, position: Int) {
        holder.setText(R.id.tv_commodityName, item.goodsName)
                .setText(R.id.tv_commoditySpec, if (TextUtils.isEmpty(item.specName)) "" else item.specName.replace(",","/"))
                .setText(R.id.tv_commodityPrice, "¥" + item.price.format("#0.00"))
                .setText(R.id.tv_cartNum, item.num.toString())
                .addOnChildClickListener(R.id.tv_addCart)
                .addOnChildClickListener(R.id.tv_delete_food)
        ImgLoadUtil.getInstance().display(mContext, holder.getView(R.id.iv_commodity), item.goodsImg)

        val tv = holder.getView<TextView>(R.id.del_price_tv)
        var tp = tv.getPaint() //拿到TextView的画笔，加上删除线效果
        // Assigning flags replaces all of the paint's existing flags with strike-through alone,
        // rather than adding to them.
        tp.flags = Paint.STRIKE_THRU_TEXT_FLAG
        // The original price is rounded half-up to two decimals, so 19.9 shows as "19.90".
        val goodsprice = BigDecimal(item.originalPrice).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
        // The struck-through original price appears only when it is strictly greater than the
        // current price. Otherwise the view is gone, which also clears it on a reused row.
        if (item.originalPrice > item.price) {
            tv.text = "¥" + goodsprice
            tv.visible()
        } else {
            tv.gone()
        }
    }

}
