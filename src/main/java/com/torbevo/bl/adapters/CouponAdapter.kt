/*
 * Binds coupon rows for a RecyclerView, and the constructor's type picks the display mode: 0 shows
 * the use-now button, 1 and 2 stamp the row, and positive values grey it out, with
 * Integer.MAX_VALUE as the one exception. In that MAX_VALUE mode, a coupon whose isUse() is 1
 * keeps its colours, and a coupon that is not used is compared against sumPrice. Items whose id is
 * null or empty become separator rows: getItemViewType gives them their own view type,
 * onCreateDefViewHolder inflates that layout, and convert leaves them blank. Merchant logos load
 * through Glide with BitmapTransform, whose colour flag uses the same condition that convert uses
 * for text colours.
 */
package com.torbevo.bl.adapters

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.beans.Coupon
import com.torbevo.bl.beans.Coupon.CouponType
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.security.MessageDigest
import java.util.ArrayList

/**
 * 优惠券列表数据适配器
 */
open class CouponAdapter(
        data: ArrayList<Coupon>,
        layoutId: Int = R.layout.item_list_coupon,
        val type: Int = 0,
        val sumPrice: Double = 0.0) :
        BaseQuickAdapter<Coupon, BaseViewHolder>(layoutId, data) {

    /**
     * When the row nests rl_bg, radio1 and radio2, each gets a 2f elevation; the holder always
     * wraps the inflated root.
     */
    override fun createBaseViewHolder(itemView: View): BaseViewHolder {
        itemView.findViewById<View>(R.id.rl_bg)?.let { rl_bg ->
            ViewCompat.setElevation(rl_bg, 2f)
            // Each lookup is scoped to the view found before it, so radio1 must sit inside rl_bg
            // and radio2 inside radio1 for their elevations to be set.
            rl_bg.findViewById<View>(R.id.radio1)?.let { radio1 ->
                ViewCompat.setElevation(radio1, 2f)
                radio1.findViewById<View>(R.id.radio2)?.let { radio2 ->
                    ViewCompat.setElevation(radio2, 2f)
                    return super.createBaseViewHolder(itemView)
                }
            }
        }
        return super.createBaseViewHolder(itemView)
    }

    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {

        // The separator's layout id doubles as its view type, so it is inflated directly by that
        // id; every other type takes the base path, which inflates the constructor's layoutId.
        return if (viewType == R.layout.item_list_coupon_split) {
            createBaseViewHolder(getItemView(viewType, parent))
        } else {
            super.onCreateDefViewHolder(parent, viewType)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The size check keeps data[position] in range; any position at or past the list size is
        // left to the base class.
        if (data.size > position) {
            val coupon = data[position]
            if (coupon?.id.isNullOrEmpty()) {
                return R.layout.item_list_coupon_split
            }
        }
        return super.getItemViewType(position)
    }


    override fun convert(helper: BaseViewHolder, item: Coupon?) {
        // This is the same id test that getItemViewType uses, so separator rows never get any data
        // bound.
        if (item == null || item.id.isNullOrEmpty()) {//隔行
            return
        }
        // Only a negative type leaves the selector as the layout defines it; zero and above hide
        // it.
        if (type >= 0) {
            helper.getView<View>(R.id.selector)?.apply {
                visibility = View.GONE
            }
        }
        val tvType = helper.getView<TextView>(R.id.tvType)
        val tvPrice = helper.getView<TextView>(R.id.tvPrice)
        val tvUseNow = helper.getView<TextView>(R.id.tvUseNow)
        val tvLimit = helper.getView<TextView>(R.id.tvLimit)
        val tvLimit1 = helper.getView<TextView>(R.id.tvLimit1)
        val tvLimitDate = helper.getView<TextView>(R.id.tvLimitDate)
        // INVISIBLE keeps the button's space in the layout in every mode other than 0.
        tvUseNow.visibility = if (type == 0) View.VISIBLE else View.INVISIBLE
        tvLimitDate.textSize = 14f
        tvLimitDate.maxLines = 1
        tvLimitDate.text = "${item.effectiveTime}到期"
        helper.setText(R.id.name, item.merchantName)//商家名称
        // A missing useScopeCode is passed to CouponType.parse as -1.
        val couponType = CouponType.parse(item.useScopeCode ?: -1)//使用范围
        // A null limitMoney counts as 0.0, but freeKilometer is asserted non-null, so a coupon
        // without it throws here.
        helper.setText(R.id.tvType, couponType.title)
                .setText(R.id.tvLimit, couponType.description(item.limitMoney
                        ?: 0.0, item.freeKilometer!!))
                .setText(R.id.tvPrice, "¥" + item.money.format())
                .setText(R.id.tvLimit1, "x" + item.couponMaxNum)
        // For the three merchant-style scopes, a zero or missing limitMoney replaces the scope
        // description with the no-threshold text.
        if ((couponType == CouponType.MERCHANT || couponType == CouponType.MERCHANT1 || couponType == CouponType.FULL_BACK) && (item.limitMoney
                        ?: 0.0) == 0.0) {
            helper.setText(R.id.tvLimit, "店内无门槛抵用,仅限于指定商家使用")
        }
        val label: TextView = helper.getView(R.id.type)
        // Only useType 1 is labelled shareable; every other value, null included, is labelled
        // exclusive.
        label.text = if (item.useType == 1) "同享券" else "互斥券"

        // Because && binds tighter than ||, colour is kept when type <= 0, or when type is
        // Integer.MAX_VALUE and isUse() is 1. For example, type 1 always loads grey, and type
        // MAX_VALUE with isUse() 0 also loads grey.
        Glide.with(helper.itemView)
                .load(item.merchantLogo)
                .transform(BitmapTransform(type <= 0 || type == Integer.MAX_VALUE && item.isUse() == 1))
                .into(helper.getView<ImageView>(R.id.icon))
        // This is the exact negation of the transform flag above, so grey text always pairs with a
        // grey logo. The else branch restores colours because holders are reused.
        if (type > 0 && (type != Integer.MAX_VALUE || item.isUse() != 1)) {
            tvLimit.setTextColor(ContextCompat.getColor(mContext, R.color.color_99))
            tvType.setTextColor(ContextCompat.getColor(mContext, R.color.color_99))
            tvPrice.setTextColor(ContextCompat.getColor(mContext, R.color.color_99))
            tvLimitDate.setTextColor(ContextCompat.getColor(mContext, R.color.color_99))
            label.setTextColor(ContextCompat.getColor(mContext, R.color.color_99))
            label.setBackgroundResource(R.drawable.coupon3_border)
        } else {
            tvType.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
            tvPrice.setTextColor(ContextCompat.getColor(mContext, R.color.color_33))
            tvLimit.setTextColor(ContextCompat.getColor(mContext, R.color.color_33))
            tvLimitDate.setTextColor(ContextCompat.getColor(mContext, R.color.color_33))
            if (item.useType == 1) {
                label.setBackgroundResource(R.drawable.coupon1_border)
                label.setTextColor(Color.parseColor("#E82211"))
            } else {
                label.setBackgroundResource(R.drawable.coupon2_border)
                label.setTextColor(Color.parseColor("#EE9B26"))
            }
        }
        // This applies in MAX_VALUE mode to an unused coupon. With limitMoney 50.0 and sumPrice
        // 30.0, the row shows the minimum-spend notice. A null limitMoney counts as 0.0, so with a
        // sumPrice of 0 or more the row shows the exclusivity notice.
        if (type == Integer.MAX_VALUE && item.isUse() != 1) {
            if ((item.limitMoney
                            ?: 0.0) > sumPrice) {//满减券最低消费金额不满足时，显示
                helper.setText(R.id.typeNotice, "商品现价需要满${item.limitMoney.format()}元")
            } else
                helper.setText(R.id.typeNotice, "·互斥券不能与其他活动共享")
        }
        // The bottom area is visible only in the same case that fills typeNotice, and it is GONE
        // otherwise.
        helper.setGone(R.id.bottom, type == Integer.MAX_VALUE && item.isUse() != 1)

        // The stamp is hidden first so a reused holder cannot keep a stamp from an earlier row;
        // only types 1 and 2 show one.
        helper.getView<ImageView>(R.id.ivState)?.let {
            it.gone()
            if (type == 1) {
                it.visible()
                it.setBackgroundResource(R.mipmap.state_used)
            } else if (type == 2) {//已过期
                it.visible()
                it.setBackgroundResource(R.mipmap.state_overdue)
            }
        }
        // Taps on tvUseNow are reported through the adapter's item-child click listener.
        helper.addOnClickListener(R.id.tvUseNow)
    }

    /**
     * This Glide transformation center-crops the logo and, when type is false, redraws it with
     * saturation 0.
     */
    class BitmapTransform(val type: Boolean) : CenterCrop() {

        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
            val originalBitmap = super.transform(pool, toTransform, outWidth, outHeight)
            if (type) {
                return originalBitmap
            }
            // 灰度化
            val paint = Paint().apply { isAntiAlias = true }
            val cm = ColorMatrix()
            cm.setSaturation(0f)
            paint.colorFilter = ColorMatrixColorFilter(cm)
            // The grey copy is RGB_565, which has no alpha channel, so transparent parts of the
            // logo do not stay transparent.
            val result = Bitmap.createBitmap(originalBitmap.width, originalBitmap.height, Bitmap.Config.RGB_565)
            val canvas = Canvas(result)
            canvas.drawBitmap(originalBitmap, 0f, 0f, paint)
            return result
        }

        /**
         * equals, hashCode and the disk cache key all include type, so Glide stores the coloured
         * and grey versions of one logo as separate cache entries.
         */
        override fun equals(other: Any?): Boolean = other is BitmapTransform && other.type == type

        override fun hashCode(): Int = ID.hashCode() * 31 + type.hashCode()

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            // The key bytes are ID followed by the flag, for example ID + "false", encoded with
            // Key.CHARSET.
            messageDigest.update((ID + type).toByteArray(Key.CHARSET))
        }

        companion object {
            private const val ID = "com.torbevo.bl.adapters.CouponAdapter.BitmapTransform"
        }
    }
}
