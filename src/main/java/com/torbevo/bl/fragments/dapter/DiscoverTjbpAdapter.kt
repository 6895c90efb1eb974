/*
 * Binds each recommended item to a card that only shows its cover image with rounded corners. No
 * text is set.
 */
package com.torbevo.bl.fragments.dapter

import android.content.Context
import android.widget.ImageView
import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseHolder
import com.torbevo.bl.beans.discover.DiscoverTjbpBean
import com.torbevo.bl.utils.ImgLoadUtil

/**
 * 备注：推荐爆品
 */
class DiscoverTjbpAdapter(context: Context,data:List<DiscoverTjbpBean.DataBean>): BaseAdapter<DiscoverTjbpBean.DataBean>(context, data as MutableList<DiscoverTjbpBean.DataBean>) {
    override fun initLayout(viewType: Int): Int {
        return R.layout.discover_tjbp_item
    }

    override fun convert(holder: BaseHolder, item: DiscoverTjbpBean.DataBean, position: Int) {
            // The last argument, 5, is the corner rounding passed to displayRound.
            ImgLoadUtil.getInstance().displayRound(mContext,holder.getView<ImageView>(R.id.iv_tjbp),item.coverPlan, 5)
    }

}
