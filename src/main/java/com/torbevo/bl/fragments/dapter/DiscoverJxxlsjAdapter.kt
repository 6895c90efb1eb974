/*
 * Binds each retail item to a card. The cover and the merchant logo are shown as rounded images,
 * with the merchant name below. The current price is always shown. The original price appears only
 * when it is higher.
 */
package com.torbevo.bl.fragments.dapter

import android.content.Context
import android.graphics.Paint
import android.widget.TextView
import cn.kt.baselib.utils.format
import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseHolder
import com.torbevo.bl.beans.discover.DiscoverXlsjBean
import com.torbevo.bl.utils.GlideUtils

/**
 * 备注：江选新零售界面
 */
class DiscoverJxxlsjAdapter(context: Context,data:List<DiscoverXlsjBean.DataBean>): BaseAdapter<DiscoverXlsjBean.DataBean>(context, data as MutableList<DiscoverXlsjBean.DataBean>) {
    override fun initLayout(viewType: Int): Int {
        return R.layout.discover_jxxlsj_item
    }

    override fun convert(holder: BaseHolder, item: DiscoverXlsjBean.DataBean, position: Int) {
        GlideUtils.showImageViewToRound5(mContext,item.coverPlan, holder.getView(R.id.iv_jxxlsj))
        GlideUtils.showImageViewToRound5(mContext,item.merchantLogo, holder.getView(R.id.iv_jxxlsjLogo))
        // For example, goodsPrice 9.5 with originalPrice 12 fills both price fields. If the two
        // prices are equal, the original-price text is empty.
        holder.setText(R.id.tv_jxxlsj,item.merchantName)
            .setText(R.id.tv_xlsjXj,"¥${format(item.goodsPrice,"#0.00")}")
            .setText(R.id.tv_xlsjYj,if (item.goodsPrice<item.originalPrice){
                "¥${format(item.originalPrice,"#0.00")}"
            }else ""
            )
        (holder.getView(R.id.tv_xlsjYj) as TextView).paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
    }

}
