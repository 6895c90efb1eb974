/*
 * Binds nearby-search results into rows of the nearby_search_item layout, showing address,
 * distance and an on/off logo. For online businesses it tints the first match of the search
 * keyword inside the name; offline rows show the name plain in grey.
 */
package com.torbevo.bl.ui.nearby.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.torbevo.bl.R;
import com.torbevo.bl.base.BaseAdapter;
import com.torbevo.bl.base.BaseHolder;
import com.torbevo.bl.beans.nearby.NearbySearchBean;

import java.util.List;

public class NearbySearchAdapter extends BaseAdapter<NearbySearchBean.DataBean> {

    /**
     * Must hold a non-null string before any online row is bound, because convert passes it to
     * indexOf.
     */
    private String keywords;

    public void setKeywords(String keyWords) {
        this.keywords = keyWords;
    }

    public NearbySearchAdapter(Context mContext, List<NearbySearchBean.DataBean> mDatas) {
        super(mContext, mDatas);
    }

    @Override
    protected Integer initLayout(int viewType) {
        return R.layout.nearby_search_item;
    }

    @Override
    protected void convert(BaseHolder holder, NearbySearchBean.DataBean item, int position) {
        holder.setTextColor(R.id.tv_businessName, item.getIsOnline() ? Color.parseColor("#333333") : Color.parseColor("#C7C6C6"));
        // The online flag picks both the name colour and which logo variant is shown.
        holder.setText(R.id.tv_businessAddress, item.getDetailAddress())
                .setText(R.id.tv_businessDistance, item.getDistance())
                .setImageRes(R.id.iv_businessLogo, item.getIsOnline() ? R.mipmap.nearby_search_on : R.mipmap.nearby_search_off);
        if (item.getIsOnline()) {
            holder.setTextColor(R.id.tv_businessName, Color.parseColor("#333333"));
            //关键字高亮显示的起始位置
            SpannableString spannableString = new SpannableString(item.getName());
            // Only the first occurrence is found: for the name "Coffee House" and the keyword
            // "House", index is 7 and the span covers 7 to 12, while -1 leaves the name
            // unhighlighted.
            int index = item.getName().indexOf(keywords);
            if (index >= 0) {
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF9500")), index, index + keywords.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.setText(R.id.tv_businessName, spannableString);
        } else {
            holder.setTextColor(R.id.tv_businessName, Color.parseColor("#C7C6C6"));
            holder.setText(R.id.tv_businessName, item.getName());
        }
    }
}
