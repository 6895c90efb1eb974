/*
 * Renders goods rows with name, price, sales, a discount or quota badge, a struck-through original
 * price and cart count controls. convert fills each row from a Goods and wires the add and reduce
 * buttons to the listener set through setOnCommodityChangeListener. The adapter only reports taps;
 * the count shown changes only when new data is bound.
 */
package com.torbevo.bl.adapters

import android.graphics.Paint
import android.widget.ImageView
import android.widget.TextView
import cn.kt.baselib.utils.format
import com.torbevo.bl.R
import com.torbevo.bl.beans.Goods
import com.torbevo.bl.utils.GlideUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView

class ShopGoodsAdapter(data: ArrayList<Goods>) :
  BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_list_shop_goods, data) {

  /**
   * 购物车改变监听
   */
   var onNumberChange: (ShopGoodsAdapter.OnNumberChange? )=null
  private var mListener: OnCommodityChangeListener? = null

  interface OnCommodityChangeListener {
    fun add(good: Goods)
    /**
     * cardCount is the cart count the row showed when it was bound.
     */
    fun reduce(commodityId: String, cardCount: Int)
  }

  interface OnNumberChange{
    fun onChanged(good :Goods)

  }

  override fun convert(helper: BaseViewHolder, item: Goods) {
    val sdvCommodity = helper.getView<SimpleDraweeView>(R.id.sdv_commodity)
    GlideUtils.showImageViewToRound5(mContext, item.image, sdvCommodity)
    helper.setText(R.id.tv_commodityName, item.name)
            .setText(R.id.tvSellInfo, "已售${item.saleNumber}")
            .setText(R.id.goodsPrice, "¥${format(item.goodsPrice, "#0.00")}")
            .setText(R.id.tv_description, item.goodsIntroduce)
            .setVisible(R.id.discount, item.quota > 0)
    // Only a discountPrice strictly between 0 and 10 counts as a discount. The badge text joins
    // the discount and the quota when both apply, shows either one alone, and is hidden when
    // neither applies.
    if (item.discountPrice > 0.0 && item.discountPrice < 10 && item.quota > 0) {
      helper.setText(R.id.tv_discount, "${format(item.discountPrice)}折 限购${item.quota}份").setVisible(R.id.discount, true)
    } else if (item.discountPrice > 0.0 && item.discountPrice < 10) {
      helper.setText(R.id.tv_discount, "${format(item.discountPrice)}折").setVisible(R.id.discount, true)
    } else if (item.quota > 0) {
      helper.setText(R.id.tv_discount, "限购${item.quota}份").setVisible(R.id.discount, true)
    } else {
      helper.setGone(R.id.discount, false)
    }

    // The reduce button and count appear only for a positive count; otherwise the count text is
    // blank.
    val cardCount = item.carNum
    if (cardCount > 0) {
      helper.setVisible(R.id.iv_reduce, true)
              .setText(R.id.tv_count, item.carNum.toString())
    } else {
      helper.setVisible(R.id.iv_reduce, false)
              .setText(R.id.tv_count, "")
    }

    val oriprice = helper.getView<TextView>(R.id.tv_oriprice)

    val paint = oriprice.paint
    // Assigning flags replaces any other paint flags with strike-through only; the original price
    // is shown only when it is above the current price.
    paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
    if (item.originalPrice > item.goodsPrice) {
      oriprice.text = "¥${format(item.originalPrice, "#0.00")}"
    } else {
      oriprice.text = ""
    }

    // Captures the bound count. Taps do nothing until a listener is set.
    helper.getView<ImageView>(R.id.iv_reduce).setOnClickListener {

      if (mListener!=null){
        mListener!!.reduce(item.id!!, cardCount)
      }
    }
    helper.getView<ImageView>(R.id.iv_add).setOnClickListener {
      if (mListener!=null){
        mListener!!.add(item)
      }
    }
  }

  fun setOnCommodityChangeListener(lis: OnCommodityChangeListener) {
    mListener = lis
  }


}
