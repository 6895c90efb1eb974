/*
 * Binds each recommended helper record to a find_recommend_item row, filling the text fields, a
 * five-icon star rating, a circular head photo and two child-click targets. The adapter supplies
 * only the layout id and the per-row binding, and BaseAdapter handles the list itself.
 */
package com.torbevo.bl.ui.find.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.torbevo.bl.R;
import com.torbevo.bl.base.BaseAdapter;
import com.torbevo.bl.base.BaseHolder;
import com.torbevo.bl.beans.find.FindRecommendBean;
import com.torbevo.bl.utils.ImgLoadUtil;

import java.util.List;

public class FindRecommendAdapter extends BaseAdapter<FindRecommendBean.DataBean> {
    public FindRecommendAdapter(Context mContext, List<FindRecommendBean.DataBean> mList) {
        super(mContext, mList);
    }

    @Override
    protected Integer initLayout(int viewType) {
        return R.layout.find_recommend_item;
    }

    /**
     * Fills the row in one chained call on the holder. The photo is loaded separately because that
     * call needs the ImageView itself.
     */
    @Override
    protected void convert(BaseHolder baseHolder, FindRecommendBean.DataBean dataBean, int position) {
        // A gender of 0 picks the first label and any other value picks the second. The line then
        // adds the age with its suffix and the contact number, separated by spaces.
        String helperInfo = (dataBean.gender == 0 ? "男" : "女") + " " + dataBean.age + "岁"
                + " " + dataBean.contactNumber;
        baseHolder.setText(R.id.tv_helperRank, String.valueOf(dataBean.ranking))
                .setText(R.id.tv_helperName, dataBean.name)
                .setText(R.id.tv_helperMobile, helperInfo)
                .setText(R.id.tv_helperTime, "服务时间: " + dataBean.startServeTime
                        + "-" + dataBean.endServeTime)
                .setText(R.id.tv_helperFee, "服务费用: ")
                .setText(R.id.tv_helperYears, String.format("工作年限: %d年", dataBean.workTime))
                .setVisibility(R.id.iv_helperOne, dataBean.score > 0 ? View.VISIBLE : View.GONE)
                .setVisibility(R.id.iv_helperTwo, dataBean.score > 1 ? View.VISIBLE : View.GONE)
                .setVisibility(R.id.iv_helperThree, dataBean.score > 2 ? View.VISIBLE : View.GONE)
                .setVisibility(R.id.iv_helperFour, dataBean.score > 3 ? View.VISIBLE : View.GONE)
                .setVisibility(R.id.iv_helperFive, dataBean.score > 4 ? View.VISIBLE : View.GONE)
                .addOnChildClickListener(R.id.iv_helperCall)
                .addOnChildClickListener(R.id.tv_helperOrder);

        ImageView iv_helper = baseHolder.getView(R.id.iv_helper);
        ImgLoadUtil.getInstance().displayCircle(mContext, iv_helper, dataBean.headPic);
    }
}
