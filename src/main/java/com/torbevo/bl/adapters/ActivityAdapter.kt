/*
 * Binds each ActivityInfo to one list row: a rounded cover image, the title, the time from
 * parseTime() and a check marker. The marker's visibility is decided per item from isRead.
 */
package com.torbevo.bl.adapters

import android.view.View

import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.beans.ActivityInfo
import com.torbevo.bl.utils.GlideUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView

class ActivityAdapter(data: ArrayList<ActivityInfo>) : BaseQuickAdapter<ActivityInfo, BaseViewHolder>(R.layout.item_list_activity_info, data) {

    override fun convert(helper: BaseViewHolder, item: ActivityInfo?) {
        helper.getView<SimpleDraweeView>(R.id.ivCover).let {
            // The image is loaded only when coverPlan is non-null; otherwise the image view is
            // left as it is.
            if (item?.coverPlan != null) {
                GlideUtils.showImageViewToRound5(mContext, item?.coverPlan, it)
            }
        }

        helper.setText(R.id.tvContent, item?.title)
                .setText(R.id.tvTime, item?.parseTime())

        // Shown unless the activity is marked as read (isRead == 0)
        val checkView = helper.getView<View>(R.id.tvCheck)
        // A null item gives a null isRead, which is not equal to 0, so the marker is shown in that
        // case too.
        if (item?.isRead!=0){
            visible(checkView)
        }else{
            gone(checkView)
        }
    }
}
