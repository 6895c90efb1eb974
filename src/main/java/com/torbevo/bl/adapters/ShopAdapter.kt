/*
 * Renders each shop row in a list: promotion labels, star rating, delivery and errand fees, draw
 * and return badges. The base adapter calls convert for each row on a ViewHolder built by
 * createBaseViewHolder. That holder is the inner ViewHolder, which listens to the FlowLayout's
 * line count to show or hide the expand arrow and the label area. convert first clears the labels
 * a recycled row keeps, refills them from the Shop, and then sets every other view for that row.
 * createDiscountTextView builds each label view.
 */
package com.torbevo.bl.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.base.AppMode
import com.torbevo.bl.beans.CouponBean
import com.torbevo.bl.beans.Shop
import com.torbevo.bl.utils.GlideUtils
import com.torbevo.bl.utils.setIsvisible
import com.torbevo.bl.views.FlowLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView

open class ShopAdapter(data: ArrayList<Shop>) :
        BaseQuickAdapter<Shop, ShopAdapter.ViewHolder>(R.layout.item_list_shop_2, data) {


    /**
     * Wires the FlowLayout once per holder, in init, so each later bind only has to change the
     * children.
     */
    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val flowParent: View? get() = getView(R.id.flowParent)

        private val onLinesChangedListener = object : FlowLayout.OnLinesChangedListener {
            // With 0 lines the whole label area is removed; with exactly 1 line it stays, but the
            // arrow is made invisible so it still holds its space.
            override fun onChanged(v: FlowLayout, oldLines: Int, lines: Int) {
                getView<View>(R.id.expand).visibility = if (lines <= 1) View.INVISIBLE else View.VISIBLE
                flowParent?.visibility = if (lines == 0) View.GONE else View.VISIBLE
            }
        }

        init {
            getView<FlowLayout>(R.id.flexbox_layout)?.onLinesChangedListener = onLinesChangedListener
        }
    }

    override fun convert(helper: ViewHolder, item: Shop?) {

        val flowLayout = helper.getView<FlowLayout>(R.id.flexbox_layout)
        /** 优惠活动 **/
        val couponMap: List<CouponBean> = item?.couponMap ?: emptyList()


        // Keeps only the first child and drops the labels from the row's previous bind, so
        // recycled rows don't stack labels; this needs the layout to have at least one child.
        flowLayout.removeViews(1, flowLayout.childCount - 1)
        visible(flowLayout.parent as View)
        // Only coupons with a positive moneyOne give a "领…元优惠券" text, and only the first of those
        // is shown.
        val map = couponMap.filter {
            it.moneyOne > 0
        }
        val quans = map.map { "领" + format(it.moneyOne) + "元优惠券" }
        // The list is empty when no coupon passes the filter; any string built above is non-empty,
        // so the quan view is hidden only when there are no such coupons.
        if (quans.firstOrNull().isNullOrEmpty()) {
            gone(helper.getView<View>(R.id.quan))
        } else {
            visible(helper.getView<View>(R.id.quan))
            helper.getView<TextView>(R.id.quan).text = quans.first()
        }
        val fullSubString = item?.fullSubMap ?: emptyList()
        fullSubString.forEach { flowLayout.addView(createDiscountTextView(helper.itemView.context, it)) }
        // The discount text and its icon are shown only for setDiscount > 0; a value of 0 would
        // otherwise read "0折起".
        helper.setText(R.id.setDiscount, "${item!!.setDiscount}折起")
        helper.setVisible(R.id.setDiscount, item.setDiscount > 0)
        helper.setVisible(R.id.icid, item.setDiscount > 0)

        val expand = helper.getView<ImageView>(R.id.expand)
        // Toggles between one line and all current lines, and swaps the arrow to match; defLines
        // is read at click time, not at bind time.
        expand.setOnClickListener {
            if (flowLayout.defLines == 1) {
                flowLayout.defLines = flowLayout.lines
                expand.setImageResource(R.mipmap.expand_up)
            } else {
                flowLayout.defLines = 1
                expand.setImageResource(R.mipmap.expand_down)
            }
        }

        val sdvShop = helper.getView<SimpleDraweeView>(R.id.sdv_shop)
        // The hierarchy is read, changed and set back so the image stretches to fill the view
        // before it is loaded.
        sdvShop.hierarchy = sdvShop.hierarchy.apply {
            actualImageScaleType = ScalingUtils.ScaleType.FIT_XY
        }
        GlideUtils.showImageViewToRound5(mContext, item.image, sdvShop)
        helper.setText(R.id.tv_shopName, item.name)
        showScore(helper, item.score)
        helper.setVisible(R.id.tv_rest, item.isOnline == 1)
        helper.setText(R.id.tv_score, format(item.score, "#0.0"))
        helper.setText(R.id.tv_brand, "已售${item.saleNamber}")
        helper.setText(R.id.tv_sendTime, "${item.yjsdsj}分钟")
        helper.setText(R.id.tv_shopDistance, item.km)
        helper.setText(R.id.tv_startFee, "起送¥${format(item.sendingPrice, "#0.00")}")
        helper.setText(R.id.averagePriceTv, "人均: ${format(item.persionAverage, "#0.00")}") // 人均

        val helpAmountTv = helper.getView<TextView>(R.id.help_amount_tv)
        val freeRunPriceTv = helper.getView<TextView>(R.id.free_run_pirce_tv)
        val paoTuiTv = helper.getView<TextView>(R.id.paoTuiTv)

        // Both fees are cut to Int, so 4.8 becomes 4 before the two are compared; a null
        // distributionPrice counts as 0.
        val freeRunPrice = item.freeRunPirce.toInt()
        val freeRunPriceOld = item.freeRunPirceOld
        val distributionPrice = (item.distributionPrice ?: 0.0).toInt()

        // Default state is the full errand fee, unstruck and visible; the branches below override
        // it.
        paoTuiTv.text = String.format(mContext.getString(R.string.errand_fee), distributionPrice)
        paoTuiTv.setTextColor(Color.parseColor("#333333"))

        freeRunPriceTv.text = ""
        // 减免额等于跑腿费时显示免跑腿费，否则划掉原跑腿费并显示减免后的跑腿费
        paoTuiTv.visibility = View.VISIBLE
        helpAmountTv.visibility = View.VISIBLE

        // No reduction leaves the plain fee. A reduction equal to the fee (5 and 5) hides the fee
        // views and shows "免跑腿费". Otherwise, with a fee of 5 and a reduction of 2, the row shows 3
        // and strikes through the grey original 5.
        if (freeRunPrice == 0) {
            paoTuiTv.paintFlags = freeRunPriceTv.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            paoTuiTv.setTextColor(Color.parseColor("#333333"))
        } else if(distributionPrice-freeRunPrice==0){
            freeRunPriceTv.text = "免跑腿费"
            paoTuiTv.visibility = View.GONE
            helpAmountTv.visibility = View.GONE
        } else {
            val backAmount=distributionPrice-freeRunPrice
            freeRunPriceTv.text = String.format(mContext.getString(R.string.errand_fee), backAmount)
            paoTuiTv.paintFlags = freeRunPriceTv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            paoTuiTv.setTextColor(mContext.resources.getColor(R.color.color_9d9c9c))
        }
        /** 满额抽奖 */
        val earnMoney = helper.getView<View>(R.id.ll_fullCj)
        // A fullOfDraw of exactly 0.0 hides the draw badge and clears its text; any other value
        // shows "满…抽奖1次".
        if(item.fullOfDraw==0.0){
            earnMoney.visibility = View.GONE
        }else{
            earnMoney.visibility = View.VISIBLE
        }
        if(item.fullOfDraw==0.0){
            helper.getView<TextView>(R.id.tv_fullCjPrice).text = ""
        }else{
           helper.getView<TextView>(R.id.tv_fullCjPrice).text = "满" + format(item.fullOfDraw) + "抽奖1次"
        }

        // 满返标签
        val manfanIcon = helper.getView<TextView>(R.id.manFanTv)
        // setGone shows the tag when the list holds any coupons, including those that moneyOne
        // filtered out above, and removes it when the list is empty.
        helper.setGone(R.id.manFanTv, couponMap.isNotEmpty()) // 满返标签是否显示，接口返回字段

        // A null or 0 isDate gives "可使用满返券"; any other value gives "下单满返活动".
        if (item.isDate == null) {                               // 满返文案，接口返回字段
            manfanIcon.text = "可使用满返券"
        } else {
            when (item.isDate) {
                0 -> manfanIcon.text = "可使用满返券"
                else -> manfanIcon.text = "下单满返活动"
            }
        }

        // 新客减
        val subMoneyTv =  flowLayout.findViewById<TextView>(R.id.subMoneyTv)
        setIsvisible(subMoneyTv, item.subMoney > 0.0)
        subMoneyTv.text = "新客减" + format(item.subMoney) + "元"

    }

    /**
     * 评分
     */
    private fun showScore(helper: BaseViewHolder, score: Double?) {
        // Five stars are filled from the score. For 3.5, stars 1–3 are full (3.5 ≥ 1, 2, 3), star
        // 4 is half (3.5 < 4 and 4.5 > 4), and star 5 is empty. A null score gives five empty
        // stars.
        val scoreImgs = arrayOf(
                helper.getView<ImageView>(R.id.iv_star1),
                helper.getView<ImageView>(R.id.iv_star2),
                helper.getView<ImageView>(R.id.iv_star3),
                helper.getView<ImageView>(R.id.iv_star4),
                helper.getView<ImageView>(R.id.iv_star5)
        )
        scoreImgs.forEachIndexed { i, imageView ->
            when {
                score == null -> imageView.setImageResource(R.mipmap.mine_star_un)
                score >= i + 1.0 -> imageView.setImageResource(R.mipmap.nearby_star)
                score < i + 1.0 && score + 1 > i + 1.0 -> imageView.setImageResource(R.mipmap.nearby_star_half)
                else -> imageView.setImageResource(R.mipmap.mine_star_un)
            }
        }
    }

    private fun setDiscountData(rootLayout: ViewGroup, couponMap: List<CouponBean>) {
        for (coupon in couponMap) {
            rootLayout.addView(createDiscountTextView(this.mContext, coupon.couponName))
        }
    }

    /**
     * Builds one red label, 21dp tall, with a 5dp left margin and 4.5dp side padding, so labels in
     * the FlowLayout sit apart.
     */
    private fun createDiscountTextView(context: Context, contentStr: String): TextView {
        val tv = TextView(context)
        tv.setTextColor(Color.parseColor("#E82211"))
        tv.textSize = 10f
        tv.text = contentStr
        tv.setBackgroundResource(R.drawable.bg_man_fan_list)
        tv.setPadding(AppMode.dip2px(context, 4.5f), 0, AppMode.dip2px(context, 4.5f), 0)
        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                AppMode.dip2px(mContext, 21f))
        params.setMargins(AppMode.dip2px(context, 5f), 0, 0, 0)
        tv.layoutParams = params
        tv.gravity = Gravity.CENTER
        // letterSpacing exists only from API 21, so older devices keep default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tv.letterSpacing = 0.1f
        }
        return tv
    }

    /**
     * Returns the inner ViewHolder so each row gets the line-count listener; without it the
     * adapter would not have the type it declares.
     */
    override fun createBaseViewHolder(view: View): ViewHolder {
        return ViewHolder(view)
    }
}
