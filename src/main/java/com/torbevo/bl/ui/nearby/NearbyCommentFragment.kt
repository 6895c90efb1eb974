/*
 * Shows a merchant's customer comments and its rating, for the merchant id passed in the "id"
 * argument. init sends two independent requests. The comments request fills the list and passes
 * the comment total to a hosting ShopDetailActivity. The merchant-info request writes the score
 * text and sets five star icons to half or full at 0.5 steps. Both requests are tagged with the
 * fragment and are cancelled in onDestroyView.
 */
package com.torbevo.bl.ui.nearby

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.base.BaseFragment
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.ShopInfoBean
import com.torbevo.bl.beans.nearby.NearbyCommodityCommentBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.ui.ShopDetailActivity
import com.torbevo.bl.ui.nearby.adapter.NearbyCommodityCommentAdapter
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import kotlinx.android.synthetic.main.nearby_comment_fragment.*
import org.jetbrains.anko.imageResource

/**
 *@Description:门店评论
 */
class NearbyCommentFragment constructor() : BaseFragment() {
    /**
     * A missing arguments bundle or a missing key both give an empty string, which is then sent as
     * merchantId.
     */
    private val businessId by lazy { arguments?.getString("id", "") ?: "" }
    
    /**
     * The host activity is cast on first access. The fragment must already be attached to an
     * AppCompatActivity when mAdapter is first used.
     */
    private val mAdapter by lazy {
        val activity = activity
        NearbyCommodityCommentAdapter(activity as AppCompatActivity, arrayListOf())
    }
    override fun initFragmentLayout(): Int? = initFragmentLayoutId()

    override fun init() {
        mAdapter.setOnChildClickListener { _, position ->
            val imgList = ArrayList<String>()
            val imgUrls = (mAdapter.getItem(position) as NearbyCommodityCommentBean.DataBean.UserRecordListBean).images
            if (imgUrls.contains(",")) {
                val urlListString = imgUrls.split(",");
                for (s: String in urlListString) {
                    imgList.add(s)
                }
            } else {
                imgList.add(imgUrls)
            }
        }
        businessCommentApi()
        getBusinessInfoApi()
    }

    override fun initView() {
        rv_comment.layoutManager = LinearLayoutManager(context)
        rv_comment.adapter = mAdapter
    }

    /**
     *  获取门店详情评价
     */
    private fun businessCommentApi() {
        OkGo.post<NearbyCommodityCommentBean>(HttpConstant.BUSINESS_COMMENT)
            .tag(this)
            .params("merchantId", businessId)
            .execute(object : JsonCallback<NearbyCommodityCommentBean>() {
                override fun onSuccess(response: Response<NearbyCommodityCommentBean>?) {
                    if (response!!.body().isSuccess) {
                        val data = response.body().data
                        // The old rows are cleared before the new list is set, so a repeated call
                        // does not append. The sum is forwarded only when the host is a
                        // ShopDetailActivity, and is otherwise dropped.
                        mAdapter.clear()
                        mAdapter.setNewData(data.userRecordList)
                        ((activity) as? ShopDetailActivity)?.setSum(data.sum)
                    }
                }
            })
    }
    private fun getBusinessInfoApi() {
        // When a stored nearby coordinate is below 0.1, MApplication's own is sent in its place.
        OkGo.post<ShopInfoBean>(HttpConstant.BUSINESS_INFO)
            .tag(this)
            .params("merchantId", businessId)
            .params("latitude", "${if (MApplication.nearbyLat < 0.1) MApplication.lat else MApplication.nearbyLat}")
            .params("longitude", "${if (MApplication.nearbyLng < 0.1) MApplication.lng else MApplication.nearbyLng}")
            .execute(object : JsonCallback<ShopInfoBean>() {
                override fun onSuccess(response: Response<ShopInfoBean>) {
                    if (response.body().isSuccess) {
                        val data = response.body().data
                        // A null data object or a null score is treated as 0.0. The text then
                        // reads "0.0分" and no star is touched.
                        val businessScore = data?.score ?:0.0
                        // The synthetic view lookup returns null once the fragment's view is gone.
                        // This guard skips the UI update when a response arrives late.
                        if (tv_businessScore != null) {
                            tv_businessScore.text = "${format(businessScore, "#0.0")}分"
                            // Each star n is shown as a half star once the score passes n-1, and
                            // becomes full once it passes n-0.5. For example, a score of 3.2 gives
                            // full stars 1 to 3, a half star 4 (3 < 3.2 but not 3.5), and star 5
                            // untouched. Stars are only made visible here and are never hidden.
                            // Any star the score does not reach keeps the state set by the layout.
                            if (0 < businessScore) {
                                iv_commodityStar1.visible()
                                iv_commodityStar1.setImageResource(R.mipmap.nearby_star_half)
                            }
                            if (0.5 < businessScore) {
                                iv_commodityStar1.setImageResource(R.mipmap.nearby_star)
                            }
                            if (1 < businessScore) {
                                iv_commodityStar2.visible()
                                iv_commodityStar2.imageResource = R.mipmap.nearby_star_half
                            }
                            if (1.5 < businessScore) {
                                iv_commodityStar2.imageResource = R.mipmap.nearby_star
                            }
                            if (2 < businessScore) {
                                iv_commodityStar3.visible()
                                iv_commodityStar3.imageResource = R.mipmap.nearby_star_half
                            }
                            if (2.5 < businessScore) {
                                iv_commodityStar3.imageResource = R.mipmap.nearby_star
                            }
                            if (3 < businessScore) {
                                iv_commodityStar4.visible()
                                iv_commodityStar4.imageResource = R.mipmap.nearby_star_half
                            }
                            if (3.5 < businessScore) {
                                iv_commodityStar4.imageResource = R.mipmap.nearby_star
                            }
                            if (4 < businessScore) {
                                iv_commodityStar5.visible()
                                iv_commodityStar5.imageResource = R.mipmap.nearby_star_half
                            }
                            if (4.5 < businessScore) {
                                iv_commodityStar5.imageResource = R.mipmap.nearby_star
                            }
                        }
                    }
                }
            })
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelled with the view rather than the fragment, since both callbacks write to this
        // view or its adapter.
        OkGo.getInstance().cancelTag(this)
    }
    protected fun initFragmentLayoutId(): Int {
        return R.layout.nearby_comment_fragment
    }
}
