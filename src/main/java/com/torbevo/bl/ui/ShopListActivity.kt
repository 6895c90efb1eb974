/*
 * Shows a paged, sortable list of shops for the category passed in the intent, loaded from
 * "user/merchant/getPage". onCreate wires the sort tabs, the meal-period tabs, the pull-to-refresh
 * and load-more listener, and item clicks; each of these adjusts the shared state page, sortCode
 * or status and then calls getData. getData builds the request from that state, and its success
 * callback either replaces mShops (page 1) or appends to it, then notifies the adapter. On
 * failure, a page advanced by load-more is stepped back.
 */
package com.torbevo.bl.ui

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.adapters.ShopListAdapter
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.beans.Shop
import com.torbevo.bl.beans.ShopType
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.views.OnSimpleLoadListener
import com.chad.library.adapter.base.BaseQuickAdapter
import kotlinx.android.synthetic.main.activity_shop_list.*
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor

class ShopListActivity : TitleActivity(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener, View.OnClickListener {

    /**
     * Meal-period codes are sent as the "early" parameter; status starts at statusMorning, so the
     * first request for an early-type category asks for code 1.
     */
    private val statusMorning: Byte = 1 //早上
    private val statusLaunch: Byte = 2//中午
    private val statusDinner: Byte = 3//晚上
    private val statusSupper: Byte = 4//深夜
    private var status = statusMorning

    /** 商家列表*/
    val mShops = arrayListOf<Shop>()

    /** 商家列表适配器*/
    internal val shopListAdapter by lazy {
        ShopListAdapter(mShops)
    }

    /**
     * The category comes from the "shopType" intent extra and is resolved lazily on first use in
     * onCreate; a missing extra makes the cast throw.
     */
    private val shopType by lazy { intent.getSerializableExtra("shopType") as ShopType }
    private val showMeal by lazy { intent.getBooleanExtra("SHOW_MEAL", false) }
    /**
     * A type of 0 (also the default when the extra is absent) shows the sort filter bar; any other
     * value hides it.
     */
    private val type by lazy { intent.getIntExtra("type",0) }

    // 当前页
    var page = 1
    // 排序方式
    private var sortCode = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_list)
        setTitle(shopType.name)
        // The meal-period tabs are shown only for categories whose isEarly is 1, matching the rule
        // getData uses to add the "early" parameter.
        if(1 == shopType.isEarly){
            ll_meal.visible()
        }else{
            ll_meal.gone()
        }

        fl_morning.setOnClickListener(this)
        fl_launch.setOnClickListener(this)
        fl_dinner.setOnClickListener(this)
        fl_supper.setOnClickListener(this)

        if (type == 0){
            llFilterLayout.visible()
        }else{
            llFilterLayout.gone()
        }
        // 获取列表控件
        val recyclerView = mRecyclerView.recyclerView
        // 设置上拉加载功能
        mRecyclerView.setEnableAutoLoadMore(false)
        val mLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.adapter = shopListAdapter

        mRecyclerView.setOnLoadListener(object : OnSimpleLoadListener() {
            override fun onRefresh() {
                // Resetting to page 1 makes onSuccess clear the list before adding results, so the
                // list is replaced rather than extended.
                page = 1
                getData()
            }

            override fun onLoadMore() {
                // The page number is advanced before the request and rolled back if it fails,
                // so a retried load-more asks for the same page.
                page++
                getData()
            }

            override fun onReRequest() {
                page = 1
                getData()
            }
        })

        // 设置上拉加载功能
        shopListAdapter.setEnableLoadMore(true)

        // The position indexes mShops directly, which works because the adapter was built on this
        // same list.
        shopListAdapter.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val shop = mShops[position]
                startActivity<ShopDetailActivity>("id" to shop.id)
            }
        }
        // Choosing a sort tab restarts from page 1 with sortCode "0". tvDistanceRank does the same
        // with "1".
        tvSellRank.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                tvSellRank.isSelected = true
                tvDistanceRank.isSelected = false
                page = 1
                sortCode = "0"
                showDialog()
                getData()
            }
        })
        tvDistanceRank.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                tvSellRank.isSelected = false
                tvDistanceRank.isSelected = true
                page = 1
                sortCode = "1"
                showDialog()
                getData()
            }

        })
        // 设置商家列表空白页
        val emptyView = layoutInflater.inflate(R.layout.view_empty_layout, mRecyclerView, false)
        val mText = emptyView.findViewById<View>(R.id.mText) as TextView
        mText.text = "暂无相关商家"

        // The adapter shows this view whenever mShops is empty, including after a page-1 response
        // with no data.
        shopListAdapter.emptyView = emptyView

        // The initial selection matches the default sortCode "0", so the first load and the
        // highlighted tab agree.
        tvSellRank.isSelected = true
        showDialog()
        // 获取列表数据
        getData()
    }

    /**
     * 获取商家数据
     */
    private fun getData() {
        // "current" carries the page as a string and "size" is fixed at 20. For example, page 3
        // requests items 41–60 under that page size.
        val params = mutableMapOf<String, Any>()
        params.apply {
            put("category", shopType.id)
            put("sortCode", sortCode)
            put("current", page.toString())
            put("size", "20")
        }
        // Coordinates are sent only when at least one is non-zero; a position of exactly (0.0,
        // 0.0) is treated as unknown and omitted.
        if (MApplication.lat != 0.0 || MApplication.lng != 0.0) {
            params.put("latitude", MApplication.lat.toString())
            params.put("longitude", MApplication.lng.toString())
        }

        if(1 == shopType.isEarly){
            params.put("early",status.toString())
        }
        Api.get().post("user/merchant/getPage", params)
            .defaultScheduler().subscribe(object : RespSubscriber<ArrayList<Shop>>(this) {
                override fun onSuccess(data: ArrayList<Shop>?, msg: String?) {
                    // Page 1 replaces the list and later pages append. If page 1 returns nothing,
                    // the list is cleared and the empty view shows. If page 3 returns nothing, the
                    // no-more-data footer is shown instead.
                    if (1 == page) {
                        mShops.clear()
                    }
                    if (data != null && data.isNotEmpty()) {
                        mShops.addAll(data)
                    }else if(page > 1){
                        mRecyclerView.finishLoadMoreWithNoMoreData()
                    }
                    mRecyclerView.loadComplete()
                    Log.e("----111map---", params.toString())
                    Log.e("----111response---", data.toString())
                    shopListAdapter.notifyDataSetChanged()
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, error: String) {
                    super.onError(code, error)
                    // Only pages above 1 are stepped back, so a failed refresh leaves page at 1. A
                    // failed page 3 returns page to 2.
                    if (page > 1) page--
                    mRecyclerView.loadComplete()
                }
            })
    }

    /**
     * 刷新
     */
    override fun onRefresh() {
        // 设置上拉加载功能
        shopListAdapter.setEnableLoadMore(false)
        // 当前页
        page = 1
        // Load-more is disabled before refreshing so a load-more cannot run alongside the page-1
        // request; onRequestFinish turns it back on.
        getData()
    }

    /**
     * 加载更多
     */
    override fun onLoadMoreRequested() {
        // page is advanced before the request, so a failed load relies on onError to step it back.
        page++
        getData()
    }

    /**
     * Re-enables load-more after any request finishes, undoing the disable done in onRefresh.
     */
    override fun onRequestFinish() {
        super.onRequestFinish()
        // 设置上拉加载功能
        shopListAdapter.setEnableLoadMore(true)
    }

    override fun onClick(v: View?){
        // Clicks from views other than the four meal tabs fall through without effect.
        when(v!!.id){
            R.id.fl_morning -> changeType(statusMorning)
            R.id.fl_launch -> changeType(statusLaunch)
            R.id.fl_dinner -> changeType(statusDinner)
            R.id.fl_supper -> changeType(statusSupper)
        }
    }
    /**
     * Every call resets to page 1 and refetches, even when the tapped tab is already selected.
     * Only an actual change repaints the tabs.
     */
    private fun changeType(newStatus:Byte){
        page = 1
        if(status != newStatus){
            // The old tab is greyed out before status is overwritten; reversing these steps would
            // lose which tab to clear.
            if(status == statusMorning){
                tv_morning.textColor = ContextCompat.getColor(this,R.color.b_3)
                v_morning.backgroundColor = ContextCompat.getColor(this,R.color.transparent)
            }else if(status == statusLaunch){
                tv_launch.textColor = ContextCompat.getColor(this,R.color.b_3)
                v_launch.backgroundColor = ContextCompat.getColor(this,R.color.transparent)
            }else if(status == statusDinner){
                tv_dinner.textColor = ContextCompat.getColor(this,R.color.b_3)
                v_dinner.backgroundColor = ContextCompat.getColor(this,R.color.transparent)
            }else if(status == statusSupper){
                tv_supper.textColor = ContextCompat.getColor(this,R.color.b_3)
                v_supper.backgroundColor = ContextCompat.getColor(this,R.color.transparent)
            }
            // After the switch, the new tab gets the orange text and underline, and getData sends
            // the new code. For example, tapping fl_dinner sends early=3.
            status = newStatus
            if(status == statusMorning){
                tv_morning.textColor = ContextCompat.getColor(this,R.color.orange)
                v_morning.backgroundColor = ContextCompat.getColor(this,R.color.orange)
            }else if(status == statusLaunch){
                tv_launch.textColor = ContextCompat.getColor(this,R.color.orange)
                v_launch.backgroundColor = ContextCompat.getColor(this,R.color.orange)
            }else if(status == statusDinner){
                tv_dinner.textColor = ContextCompat.getColor(this,R.color.orange)
                v_dinner.backgroundColor = ContextCompat.getColor(this,R.color.orange)
            }else if(status == statusSupper){
                tv_supper.textColor = ContextCompat.getColor(this,R.color.orange)
                v_supper.backgroundColor = ContextCompat.getColor(this,R.color.orange)
            }
        }
        getData()
    }
}
