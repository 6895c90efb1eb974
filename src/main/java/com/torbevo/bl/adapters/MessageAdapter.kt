/*
 * Binds push messages, filling in the time, title and content and toggling a red dot according to
 * isRead.
 */
package com.torbevo.bl.adapters

import android.view.View

import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.beans.Message
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.util.ArrayList

/**
 * 推送消息列表数据适配器
 */
class MessageAdapter(data: ArrayList<Message>) : BaseQuickAdapter<Message, BaseViewHolder>(R.layout.item_list_message, data) {

    override fun convert(helper: BaseViewHolder, item: Message?) {
        helper.setText(R.id.tvTime, item?.parseTime())
                .setText(R.id.tvTitle, item?.title)
                .setText(R.id.tvContent, item?.content)
        val redDotView = helper.getView<View>(R.id.redDotView)
        // The dot shows for any isRead other than 0. So isRead 1 shows it, 0 hides it, and a null
        // item or a null isRead also shows it.
        if (item?.isRead != 0) {
            redDotView.visible()
        } else {
            redDotView.gone()
        }
    }
}
