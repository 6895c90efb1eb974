/*
 * Shows a paged list of shops for one ShopType, fetched from user/merchant/getPage and rendered by
 * ShopListAdapter over the shared mShops list. Each refresh, load-more, retry or sort change sets
 * page and sortCode, then calls getData. When a request succeeds, getData replaces mShops for page
 * 1 and appends to it for later pages. Tapping a shop opens login when no userId is stored,
 * otherwise ShopDetailActivity. An OK result from that detail screen is passed back to this
 * activity's caller, and this screen then closes.
 */
package com.torbevo.bl.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone

import com.torbevo.bl.R
import com.torbevo.bl.adapters.ShopListAdapter
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.beans.Shop
import com.torbevo.bl.beans.ShopType
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.views.OnSimpleLoadListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_shop_list.*

import org.jetbrains.anko.startActivityForResult

class ChooseShopListActivity : TitleActivity(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    val mShops = ArrayList<Shop>()
    internal val shopListAdapter by lazy { ShopListAdapter(mShops) }
    /**
     * The launching Intent must carry a ShopType under "shopType"; if that extra is missing, the
     * cast fails on first access, which happens in onCreate.
     */
    private val shopType by lazy { intent.getSerializableExtra("shopType") as ShopType }
    /**
     * One-based page number sent as "current"; page 1 means the next response replaces the list
     * instead of appending to it.
     */
    var page = 1
    private var sortCode = "0"



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_list)
        setTitle(shopType.name)
        llFilterLayout.gone()
        mRecyclerView.setEnableAutoLoadMore(false)
        mRecyclerView.recyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.recyclerView.adapter = shopListAdapter


        mRecyclerView.setOnLoadListener(object :OnSimpleLoadListener(){
            override fun onRefresh() {
                this@ChooseShopListActivity.page = 1
                getData()
            }

            override fun onLoadMore() {
                this@ChooseShopListActivity.page++
                getData()
            }

            override fun onReRequest() {
                this@ChooseShopListActivity.page = 1
                getData()
            }
        })

        shopListAdapter.setEnableLoadMore(true)

        shopListAdapter.setOnItemClickListener { adapter, view, position ->
            val item = mShops[position]
            // A null or empty stored userId counts as logged out.
            if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()){
                startActivityForResult<LoginActivity>(22)
            }else{
                startActivityForResult<ShopDetailActivity>(10,"id" to item.id,"type" to 1)
            }
        }

        tvSellRank.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                tvSellRank.isSelected = true
                tvDistanceRank.isSelected = false
                page = 1
                // Switching sort restarts from page 1 so the new ordering replaces the old rows.
                sortCode = "0"
                showDialog()
                getData()
            }
        })
        tvDistanceRank.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                tvSellRank.isSelected = false
                tvDistanceRank.isSelected = true
                page = 1
                sortCode = "1"
                showDialog()
                getData()
            }
        })

        val view = layoutInflater.inflate(R.layout.view_empty_layout, mRecyclerView, false)
        val tvContent = view.findViewById<TextView>(R.id.tvContent)
        tvContent.text = "暂无相关商家"
        shopListAdapter.emptyView = view

        tvSellRank.isSelected = true
        showDialog()
        getData()
    }

    private fun getData() {
        // Requests 20 shops per page for this ShopType with the current sortCode and the app's
        // stored coordinates, all sent as strings.
        Api.get().post("user/merchant/getPage", mapOf("category" to shopType.id, "sortCode" to sortCode, "current" to "$page", "longitude" to "${MApplication.lng}", "latitude" to "${MApplication.lat}", "size" to "20")).defaultScheduler().subscribe(object : RespSubscriber<ArrayList<Shop>?>(this) {
            override fun onSuccess(data: ArrayList<Shop>?, code: String?) {
                if (page == 1) {
                    mShops.clear()
                }
                // Empty data on a later page marks the end of the list; on page 1 the list stays
                // cleared, so the adapter's empty view shows.
                if (data == null || data.isEmpty()) {
                    if (page > 1) mRecyclerView.finishLoadMoreWithNoMoreData()
                } else {
                    mShops.addAll(data)
                }
                mRecyclerView.loadComplete()
                shopListAdapter.notifyDataSetChanged()
            }

            override fun showToast(): Boolean {
                return true
            }

            override fun onError(errorCode: Int, msg: String) {
                super.onError(errorCode, msg)
                // Undoes the load-more increment so a retry asks for the same page; for example, a
                // failed request for page 3 leaves page at 2.
                if (page > 1) page--
                mRecyclerView.loadComplete()
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 10 is the ShopDetailActivity request; its OK result and data are forwarded
        // unchanged to whoever started this screen.
        if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            setResult(Activity.RESULT_OK,data)
            finish()
        }
    }


    override fun onRefresh() {
        // Load-more stays off while a pull-to-refresh is running and is turned back on in
        // onRequestFinish.
        shopListAdapter.setEnableLoadMore(false)
        page = 1
        getData()
    }

    override fun onLoadMoreRequested( ) {
        page++
        getData()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        shopListAdapter.setEnableLoadMore(true)
    }
}
