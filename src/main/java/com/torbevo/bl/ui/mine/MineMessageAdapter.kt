/*
 * Binds each DataBean to an item_list_message row: its time, title and content texts plus a red
 * dot whose visibility follows isRead.
 */
package com.torbevo.bl.ui.mine

import android.content.Context
import android.view.View
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseHolder
import com.torbevo.bl.beans.mine.MineMessageBean

class MineMessageAdapter(
    context: Context, data: List<MineMessageBean.DataBean>
) : BaseAdapter<MineMessageBean.DataBean>(context, data) {

    override fun initLayout(viewType: Int): Int = R.layout.item_list_message

    override fun convert(holder: BaseHolder, item: MineMessageBean.DataBean, position: Int) {
        holder.setText(R.id.tvTime, item.createTime)
            .setText(R.id.tvTitle, item.title)
            .setText(R.id.tvContent, item.content)
        holder.getView<View>(R.id.redDotView).apply {
            // An isRead of 0 hides the dot; any other value, such as 1, shows it.
            if (item.isRead == 0) {
                gone()
            } else {
                visible()
            }
        }
    }
}
