/*
 * Binds each level item to a find_three_level_item row, showing its name and circular icon and
 * coloring the name by the item's check flag.
 */
package com.torbevo.bl.ui.find.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbevo.bl.R;
import com.torbevo.bl.base.BaseAdapter;
import com.torbevo.bl.base.BaseHolder;
import com.torbevo.bl.beans.find.FindThreeLevelBean;
import com.torbevo.bl.utils.ImgLoadUtil;

import java.util.List;

public class FindThreeLevelAdapter extends BaseAdapter<FindThreeLevelBean> {

    public FindThreeLevelAdapter(Context mContext, List<FindThreeLevelBean> mList) {
        super(mContext, mList);
    }

    @Override
    protected Integer initLayout(int viewType) {
        return R.layout.find_three_level_item;
    }

    @Override
    protected void convert(BaseHolder baseHolder, FindThreeLevelBean findThreeLevelBean, int position) {
        TextView tv_bblx = baseHolder.getView(R.id.tv_bblx);
        tv_bblx.setText(findThreeLevelBean.name);
        // A checked item's name turns orange and an unchecked one uses b_3. Both branches set a
        // color, so a reused row never keeps the previous item's color.
        tv_bblx.setTextColor(ContextCompat.getColor(mContext,
                findThreeLevelBean.check ? R.color.orange : R.color.b_3));
        ImageView iv_bblx = baseHolder.getView(R.id.iv_bblx);
        ImgLoadUtil.getInstance().displayCircle(mContext, iv_bblx, findThreeLevelBean.icon);
    }
}
