/*
 * Binds coupon rows: the amount with emphasized digits, the threshold text, a start–end validity
 * range in MM.dd format and the remark. The claim button is chosen from istrue. When the coupon
 * can be claimed, its click is forwarded to onChildClickListener with the row position.
 */
package com.torbevo.bl.adapters

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.widget.Button

import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseHolder
import com.torbevo.bl.beans.CollarCouponsBean.DataBean
import com.torbevo.bl.utils.XDateUtil

class CollarCouponsAdapter(mContext: Context, mList: List<DataBean>) : BaseAdapter<DataBean>(mContext, mList) {
    override fun initLayout(viewType: Int) = R.layout.collar_coupons_item
    override fun convert(holder: BaseHolder, item: DataBean, position: Int) {
        // toInt() drops any fraction, so 12.9 is shown as "￥12".
        val money = "￥" + item.moneyOne.toInt()
        val builder = SpannableString(money)
        // Both spans start at index 1, so they skip the currency sign. Only the digits are
        // enlarged to 1.25× and made bold.
        builder.setSpan(RelativeSizeSpan(1.25f), 1, money.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setSpan(StyleSpan(Typeface.BOLD), 1, money.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        holder.setText(R.id.tv_money, builder)
        holder.setText(R.id.tv_title, "参加满返活动的商家满" + item.fullMoney.toInt() + "元可使用")
        holder.setText(R.id.tv_time, "有效时间：" + XDateUtil.getStringByFormat(item.startTime, "MM.dd") + "至" + XDateUtil.getStringByFormat(item.endTime, "MM.dd"))
        holder.setText(R.id.tv_desc, item.remark)
        // Only "0" gives an enabled "claim now" button. Any other value, including null, gives a
        // disabled "claimed" button.
        if (item.istrue == "0") {
            val btn = holder.getView<Button>(R.id.btn_collar)
            btn.setBackgroundResource(R.drawable.shape_radius30_collar_btn)
            btn.setEnabled(true)
            btn.setText("立即领取")
            btn.setOnClickListener { onChildClickListener?.click(btn, position) }
        } else {
            val btn = holder.getView<Button>(R.id.btn_collar)
            btn.setBackgroundResource(R.drawable.shape_radius30_collar_ccc)
            btn.setEnabled(false)
            btn.setText("已领取")
            // The listener is cleared so that a reused holder does not keep the click handler from
            // a claimable row.
            btn.setOnClickListener(null)
        }
    }
}
