/*
 * Shows a paged, two-column staggered grid of merchants, fetched by POST with the coordinates
 * passed in the launching intent. Pull-to-refresh resets to page 1 and replaces the list, while
 * load-more asks for the next page and appends it. Tapping an item opens the merchant's detail
 * screen, or the login screen with request code 22 when MMKV holds no userId. Requests carry this
 * activity as their tag so they can be cancelled when it is destroyed.
 */
package com.torbevo.bl.ui.nearby

import android.support.v7.widget.StaggeredGridLayoutManager
import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseBackActivity
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.discover.DiscoverXlsjBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.fragments.dapter.DiscoverXlsjAdapter
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.ShopDetailActivity
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.nearby_xlsj_activity.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class NearbyXlsjActivity : BaseBackActivity(), OnRefreshListener, OnLoadMoreListener {

    /**
     * Both coordinates are read lazily from the "LAT" and "LNG" extras on first use and are null
     * if the extras are absent.
     */
    private val lat by lazy { intent.getStringExtra("LAT") }
    private val lng by lazy { intent.getStringExtra("LNG") }
    private val pageSize = 20
    /**
     * The page number is 1-based and shared by refresh, load-more and the callback, which reads it
     * to choose between replacing and appending.
     */
    private var pageIndex = 1
    private val mAdapter by lazy {
        DiscoverXlsjAdapter(mContext, arrayListOf())
    }

    override fun initLayout() = R.layout.nearby_xlsj_activity

    override fun initView() {
        srl_xlsj.setOnRefreshListener(this)
        srl_xlsj.setOnLoadMoreListener(this)

        rv_xlsj.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        rv_xlsj.adapter = mAdapter
        mAdapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            override fun click(position: Int) {
                // The cast assumes every adapter item is a DiscoverXlsjBean.DataBean.
                val data = mAdapter.getItem(position) as DiscoverXlsjBean.DataBean
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    //跳转登录
                    this@NearbyXlsjActivity.startActivityForResult<LoginActivity>(22)
                    return
                }
                startActivity<ShopDetailActivity>("id" to data.merchantId)
            }
        })
    }

    override fun init() {
        // autoRefresh runs onRefresh, so the first page is loaded through the same path as a
        // manual pull.
        srl_xlsj.autoRefresh()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        pageIndex = 1
        xlsjApi()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // The footer is told to finish after a 1200 ms delay, separately from the response.
        refreshLayout.finishLoadMore(1200)
        // pageIndex is advanced before the request and rolled back on failure, but not on an
        // unsuccessful body, which is then skipped on the next load-more.
        pageIndex += 1
        xlsjApi()
    }

    private fun xlsjApi() {
        OkGo.post<DiscoverXlsjBean>(HttpConstant.GET_MERCHANT_RECOMMEND)
                .tag(this@NearbyXlsjActivity)
                .params("type", 2)
                .params("latitude", lat)
                .params("longitude", lng)
                .params("current", pageIndex)
                .params("size", pageSize)
                .execute(object : JsonCallback<DiscoverXlsjBean>() {
                    override fun onSuccess(response: Response<DiscoverXlsjBean>) {
                        if (response.body().isSuccess) {
                            // pageIndex is read when the response arrives rather than when it was
                            // sent, so a refresh during a load-more can change which branch runs.
                            if (1 == pageIndex) {
                                mAdapter.setNewData(response.body().data)
                            } else {
                                mAdapter.LoadMore(response.body().data)
                            }
                        }
                        // Both indicators are finished whichever gesture started the request and
                        // whether or not the body reported success.
                        srl_xlsj.finishLoadMore()
                        srl_xlsj.finishRefresh()
                    }

                    override fun onError(response: Response<DiscoverXlsjBean>?) {
                        super.onError(response)
                        // On failure, pageIndex 3 becomes 2 so the next load-more asks for page 3
                        // again, and page 1 is never lowered.
                        if (pageIndex > 1) pageIndex--
                        srl_xlsj.finishLoadMore()
                        srl_xlsj.finishRefresh()
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling by tag drops pending requests so their callbacks do not reach this destroyed
        // activity's views.
        OkGo.getInstance().cancelTag(this@NearbyXlsjActivity)
    }

    override fun initTitle() = "精选销量商家"
}
