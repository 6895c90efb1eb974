/*
 * Binds FindTwoLevelBean items into rows of find_two_level_item, showing the name in tv_gzbs and
 * marking checked items with orange text and a visible iv_gzbs. Unchecked items get gray_6 text,
 * and iv_gzbs is set to GONE so it takes no space.
 */
package com.torbevo.bl.ui.find.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View

import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseHolder
import com.torbevo.bl.beans.find.FindTwoLevelBean

class FindTwoLevelAdapter(context: Context, data: List<FindTwoLevelBean>) : BaseAdapter<FindTwoLevelBean>(context, data) {
    override fun initLayout(viewType: Int): Int? {
        return initLayoutRes(viewType)
    }

    override fun convert(holder: BaseHolder?, item: FindTwoLevelBean?, position: Int) {
        // Rows with a null holder or item are skipped and keep whatever they showed.
        if (item != null && holder != null) {
            holder.setText(R.id.tv_gzbs, item.name).setTextColor(R.id.tv_gzbs, ContextCompat.getColor(mContext, if (item.check) R.color.orange else R.color.gray_6))
                .setVisibility(R.id.iv_gzbs, if (item.check) View.VISIBLE else View.GONE)
        }
    }

    protected fun initLayoutRes(viewType: Int): Int {
        return when (viewType) {
            else -> R.layout.find_two_level_item
        }
    }
}
