/*
 * Shows a paged list of recommended merchants near the latitude and longitude passed in the
 * intent, with pull-to-refresh and load-more. pageIndex is the shared state: refresh resets it to
 * 1, load-more advances it, and tjbpApi sends it as "current". The callback then uses it to decide
 * whether to replace or append the list. Tapping an item opens the merchant's detail page only
 * when a user id is stored in MMKV; otherwise it opens the login screen.
 */
package com.torbevo.bl.ui.nearby

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseBackActivity
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.discover.DiscoverTjbpBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.fragments.dapter.DiscoverTjbpAdapter
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.ShopDetailActivity
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.tencent.mmkv.MMKV

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class NearbyTjBpActivity : BaseBackActivity(), OnRefreshListener, OnLoadMoreListener {

    /**
     * Starts empty and is filled only by the tjbpApi callback, through setNewData or LoadMore.
     */
    private val mAdapter by lazy {
        DiscoverTjbpAdapter(mContext, arrayListOf())
    }
    /**
     * Sent as "size" with every request.
     */
    private val pageSize = 20
    private var pageIndex = 1
    /**
     * Sent to the server as the raw string extra, null when absent; the same holds for lng.
     */
    private val lat: String? by lazy {
        intent.getStringExtra("LAT")
    }
    private val lng: String? by lazy {
        intent.getStringExtra("LNG")
    }

    override fun initLayout() = R.layout.nearby_tjbp_activity

    override fun initTitle() = "精选特价爆品"

    override fun initView() {
        findViewById<SmartRefreshLayout>(R.id.srl_tjbp).setOnRefreshListener(this)
        findViewById<SmartRefreshLayout>(R.id.srl_tjbp).setOnLoadMoreListener(this)
    }

    override fun init() {
        mAdapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            override fun click(position: Int) {
                // The cast assumes every adapter item is a DiscoverTjbpBean.DataBean.
                val bean = mAdapter.getItem(position) as DiscoverTjbpBean.DataBean
                // The id is read on each click rather than cached, so a login finished in the
                // meantime is seen here.
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult<LoginActivity>(22)
                } else {
                    startActivity<ShopDetailActivity>("id" to bean.merchantId)
                }
            }
        })
        findViewById<RecyclerView>(R.id.rv_tjbp).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_tjbp).adapter = mAdapter
        tjbpApi()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Closes the refresh header after 1200 ms whatever the request's outcome, and
        // finishLoadMore below does the same.
        refreshLayout.finishRefresh(1200)
        // The reset must happen before the request so the callback sees page 1 and replaces the
        // list instead of appending.
        pageIndex = 1
        tjbpApi()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        refreshLayout.finishLoadMore(1200)
        // Advanced before the request and rolled back if it fails; e.g. after pages 1 and 2 a
        // failure on 3 makes the next load ask for 3 again.
        pageIndex += 1
        tjbpApi()
    }

    private fun tjbpApi() {
        OkGo.post<DiscoverTjbpBean>(HttpConstant.GET_MERCHANT_RECOMMEND)
            .tag(this)
            .params("type", 1)
            .params("latitude", lat)
            .params("longitude", lng)
            .params("current", pageIndex)
            .params("size", pageSize)
            .execute(object :JsonCallback<DiscoverTjbpBean>(){
                override fun onSuccess(response: Response<DiscoverTjbpBean>) {
                    val data = response.body()
                    if (data.isSuccess){
                        // pageIndex is read when the response arrives. Page 1 replaces the whole
                        // list and any later page is appended.
                        if (1 == pageIndex){
                            mAdapter.setNewData(data.data)
                        }else{
                            mAdapter.LoadMore(data.data)
                        }
                    }
                }

                override fun onError(response: Response<DiscoverTjbpBean>?) {
                    super.onError(response)
                    // The guard keeps pageIndex at 1 or more, so a failed refresh leaves it at 1.
                    if (pageIndex > 1) pageIndex--
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels all requests still tagged with this activity so no callback touches the adapter
        // after destruction.
        OkGo.getInstance().cancelTag(this)
    }

}
