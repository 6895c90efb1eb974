/*
 * Loads a paged message list for the userId stored in MMKV and shows it in a RecyclerView inside a
 * SmartRefresh layout. Pull-to-refresh resets to page 1, and load-more moves to the next page.
 * Both then call messageApi, which replaces the adapter data for page 1 and appends it for any
 * other page. Requests are tagged with this fragment, so onDestroyView cancels any still in
 * flight.
 */
package com.torbevo.bl.ui.mine

import android.support.v7.widget.LinearLayoutManager
import com.torbevo.bl.R
import com.torbevo.bl.base.BaseFragment
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.mine.MineMessageBean
import com.torbevo.bl.constant.HttpConstant
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.mine_tz_fragment.*

class MineTzFragment : BaseFragment(), OnRefreshListener, OnLoadMoreListener {

    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    // Lazy so that context is read on first use in initView, once the fragment is attached.
    private val mAdapter by lazy { MineMessageAdapter(context!!, mutableListOf()) }

    // Page numbers start at 1 and are sent as "current". Page 1 is also what tells onSuccess to
    // replace rather than append.
    private var pageIndex = 1

    private val pageSize = 10

    override fun initFragmentLayout(): Int? {
        return R.layout.mine_tz_fragment
    }

    override fun init() {
        messageApi()
    }

    override fun initView() {
        srl_tz.setOnRefreshListener(this)
        srl_tz.setOnLoadMoreListener(this)
        rv_tz.layoutManager = LinearLayoutManager(context)
        rv_tz.adapter = mAdapter
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // The refresh indicator closes after 1200 ms whatever the request does.
        refreshLayout.finishRefresh(1200)
        pageIndex = 1
        messageApi()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        refreshLayout.finishLoadMore(1200)
        // The page advances before the request and is rolled back only if the request fails; a
        // page that returns nothing is not, so the next load-more asks for the page after it.
        pageIndex++
        messageApi()
    }

    private fun messageApi() {
        OkGo.post<MineMessageBean>(HttpConstant.GET_MESSAGE_LIST)
            .tag(this@MineTzFragment)
            .params("userId", userId)
            .params("current", pageIndex)
            .params("size", pageSize)
            .execute(object : JsonCallback<MineMessageBean>() {
                override fun onSuccess(response: Response<MineMessageBean>) {
                    // A body that is not a success changes neither the adapter nor pageIndex.
                    if (response.body().isSuccess) {
                        if (1 == pageIndex) {
                            mAdapter.setNewData(response.body().data)
                        } else {
                            mAdapter.LoadMore(response.body().data)
                        }
                    }
                }

                override fun onError(response: Response<MineMessageBean>?) {
                    super.onError(response)
                    // Only load-more pages roll back, so a load-more that fails on page 3 retries
                    // page 3 next time. A failed refresh stays on page 1.
                    if (pageIndex > 1) pageIndex--
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this cancel, a late response would reach mAdapter after the view is gone.
        OkGo.getInstance().cancelTag(this@MineTzFragment);
    }
}
