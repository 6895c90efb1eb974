/*
 * Shows a member-coupon grid in a list header above a paged list of common coupons. When the
 * fragment first becomes visible it wires the views and fires two requests. The profile request
 * goes to UserInfoSubscriber, which fills the header's expiry date. The coupon request goes to
 * MemberVipDataSubscriber, which writes straight into mVipCoupons, mCoupons and both adapters.
 * Both subscribers hold this fragment, and the page field is shared between the fragment and the
 * coupon subscriber.
 */
package com.torbevo.bl.fragments

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler

import com.torbevo.bl.R
import com.torbevo.bl.adapters.CouponAdapter
import com.torbevo.bl.adapters.MemberCouponAdapter
import com.torbevo.bl.beans.Coupon
import com.torbevo.bl.net.Api
import com.torbevo.bl.ui.BuyRecordActivity
import com.torbevo.bl.ui.MainActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.fragment_vip_member.*
import kotlinx.android.synthetic.main.header_vip_member_top.view.*

import org.jetbrains.anko.support.v4.startActivity

/**
 * Shows the member coupon header and a list of common coupons. Pull-to-refresh and load-more are
 * kept apart: each one disables the other until onRequestFinish turns both back on.
 */
class MemberVipFragment : BaseFragment(), BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Common coupons backing adapter. MemberVipDataSubscriber clears this list or appends to it
     * depending on the page.
     */
    val mCoupons = ArrayList<Coupon>()
    /**
     * Member coupons backing dayAdapter. Every coupon response replaces this list completely.
     */
    val mVipCoupons = ArrayList<Coupon>()

    val adapter by lazy {
        CouponAdapter(mCoupons, R.layout.item_list_coupon_gray)
    }

    val dayAdapter by lazy {
        MemberCouponAdapter(mVipCoupons)
    }

    /**
     * Inflated against mRecyclerView for its layout params but not attached, since setHeaderView
     * attaches it. Being lazy, it is built on first use, which can come from UserInfoSubscriber.
     */
    val headerView by lazy {
        layoutInflater.inflate(
            R.layout.header_vip_member_top,
            mRecyclerView, false
        )
    }

    override fun onFirstVisibleToUser() {
        mSwipeRefreshLayout.setOnRefreshListener {
            // Turning off load-more stops a scroll to the end from raising page while the refresh
            // runs. Setting page to 1 makes the subscriber clear mCoupons.
            adapter.setEnableLoadMore(false)
            page = 1
            getData()
        }
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(context)

        mRecyclerView.adapter = adapter
        adapter.setOnItemChildClickListener { baseQuickAdapter, view, i ->
            if (view.id == R.id.item_middle_btn && activity is MainActivity) {
                (activity as MainActivity).switchTab(0)
            }
        }
        // While the list is at its top, report the scroll offset so the parent can update its title
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (recyclerView.layoutManager is LinearLayoutManager) {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val firstItem = layoutManager.findFirstVisibleItemPosition()
                    if (firstItem == 0) {
                        // Position 0 is the header, so its top is how far the list has scrolled. A
                        // header top of -120 sends 120 to changeTitle.
                        val firstView = recyclerView.getChildAt(0)
                        if (parentFragment is MemberFragment) {
                            (parentFragment as MemberFragment).changeTitle(-firstView.top)
                        }
                    }
                }
            }
        })
        // The header sits at adapter position 0, which the scroll listener above relies on.
        adapter.setHeaderView(headerView)
        headerView.findViewById<TextView>(R.id.tvBuyRecord).setOnClickListener {
            startActivity<BuyRecordActivity>()
        }
        headerView.rvVipCoupon.setHasFixedSize(true)
        val flexboxLayoutManager = FlexboxLayoutManager(context).apply {
            justifyContent = JustifyContent.SPACE_BETWEEN
        }

        headerView.rvVipCoupon.layoutManager = flexboxLayoutManager
        // Nested scrolling is turned off so the grid inside the header does not take scroll
        // gestures from the outer list.
        headerView.rvVipCoupon.isNestedScrollingEnabled = false
        headerView.rvVipCoupon.adapter = dayAdapter

        // Both requests start together. Their results touch different views, so the order they
        // finish in does not matter.
        getUserInfo()
        getData()
    }

    /**
     * 1 means a fresh load that replaces mCoupons. Values above 1 append. getData sends it as
     * "current".
     */
    var page = 1
    private fun getUserInfo() {
        // Both requests read the user id from the default MMKV store.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get().post("user/getById", mapOf("userId" to userId))
            .defaultScheduler()
            .subscribe(UserInfoSubscriber(true,this as RequestHelper,null,this as RequestHelper,null,this))
    }
    private fun getData() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // Each page holds 20 coupons. After two load-mores, page is 3 and "current" is sent as
        // "3".
        Api.get().post("user/userCoupon/getMemberCouponAndCommonCoupon", mapOf("userId" to userId, "current" to page.toString(), "size" to "20"))
            .defaultScheduler()
            .subscribe(MemberVipDataSubscriber(true,this as RequestHelper,null,this as RequestHelper,null,this))
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.isEnabled = true
                mSwipeRefreshLayout.isRefreshing = false
        adapter.setEnableLoadMore(true)
    }

    override fun onLoadMoreRequested() {
        mSwipeRefreshLayout.isEnabled = false
        // The page is raised before the request, so the subscriber sees the new page and appends.
        page += 1
        getData()
    }

    override fun contentViewId() = R.layout.fragment_vip_member
}
