/*
 * Binds selectable evaluation tags: convert copies each tag's name and isSelected onto the
 * TextView, and a type of 1 adds a 20dp bottom margin when each holder is created.
 */
package com.torbevo.bl.adapters

import android.view.ViewGroup
import android.widget.TextView

import com.torbevo.bl.R
import com.torbevo.bl.beans.EvaluateTag
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.util.ArrayList

import org.jetbrains.anko.dip

/**
 * 评价标签列表数据适配器
 */
class EvaluateTagAdapter(mData: ArrayList<EvaluateTag>, private val type: Int = 0) : BaseQuickAdapter<EvaluateTag, BaseViewHolder>(R.layout.item_list_evaluate_tag, mData) {

    override fun onCreateDefViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder {
        val holder = super.onCreateDefViewHolder(parent, viewType)
        val tag = holder.getView<TextView>(R.id.tag)
        // The margin is applied once per new holder, not on every bind. If the tag's layout params
        // are not margin params, the cast yields null and nothing changes.
        if (type == 1) {
            (tag.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = mContext.dip(20)
        }
        return holder
    }

    override fun convert(helper: BaseViewHolder, item: EvaluateTag?) {
        val tag = helper.getView<TextView>(R.id.tag)
        tag.text = item?.name
        tag.isSelected = item?.isSelected ?: false
    }
}
