/*
 * Shows the coupons available to the stored user as a pull-to-refresh list and lets the user claim
 * one from a button on each row. init turns off load-more, wires the RecyclerView and adapter,
 * then fetches the list. A pull-to-refresh and a successful claim both run the same list request,
 * and that request replaces the adapter's data wholesale. Every request is tagged with the
 * activity, and those tagged requests are cancelled in onDestroy.
 */
package com.torbevo.bl.ui.nearby

import android.support.v7.widget.LinearLayoutManager
import android.widget.Toast
import com.torbevo.bl.R
import com.torbevo.bl.adapters.CollarCouponsAdapter
import com.torbevo.bl.base.BaseBackActivity
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.BaseBean
import com.torbevo.bl.beans.CollarCouponsBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.ui.widget.recyclerdecoration.UniversalItemDecoration
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.collar_coupons_activity.*
import org.jetbrains.anko.dip

/**
 * 领取优惠券
 */
class CollarCouponsActivity : BaseBackActivity(), OnRefreshListener {

    /**
     * Starts empty and is created on first use in initRecyclerView. Later list responses swap its
     * whole contents through setNewData.
     */
    private val mAdapter by lazy { CollarCouponsAdapter(mContext, arrayListOf()) }

    override fun initLayout(): Int? = initLayoutId()

    override fun initView() {
        // Pull-down gestures are routed to onRefresh, which re-fetches the list.
        refresh.setOnRefreshListener(this)
    }

    override fun init() {
        // Only pull-to-refresh stays active, so the list is loaded as a single page with no
        // paging.
        refresh.setEnableLoadMore(false)
        initRecyclerView()
        requestCouponsList()
    }

    private fun initRecyclerView() {
        recyclerview.layoutManager = LinearLayoutManager(mContext)
        recyclerview.adapter = mAdapter
        // Every row gets 15dp above and below, filled with a fully transparent color so the gaps
        // show the background.
        recyclerview.addItemDecoration(object : UniversalItemDecoration() {
            override fun getItemOffsets(position: Int): Decoration {
                return ColorDecoration().apply {
                    top = dip(15)
                    bottom = dip(15)
                    decorationColor = 0x00000000
                }
            }
        })
        // Id and type are read from the adapter's current data at the clicked position. Type 1
        // maps to isMoney true and any other type maps to false.
        mAdapter.setOnChildClickListener { v, position ->
            when (v.id) {
                R.id.btn_collar -> {
                    getCollarCoupons(
                        mAdapter.data[position].id,
                        mAdapter.data[position].type == 1
                    )
                }
            }
        }
    }

    /**
     * isMoney true 现金抵用卷   false 赠送卷
     */
    private fun getCollarCoupons(couponId: String?, isMoney: Boolean) {
        // A null coupon id shows an error toast and returns before any request is sent.
        couponId ?: run {
            Toast.makeText(this, "优惠卷信息错误!", Toast.LENGTH_SHORT).show()
            return
        }
        OkGo.post<BaseBean>(HttpConstant.GET_COUPONS)
            .tag(this)
            .params("couponId", couponId)
            .params("isCashCoupon", if (isMoney) 0 else 9999)//现金抵用卷 或 赠送卷
            .params("userId", userId)
            .execute(object : JsonCallback<BaseBean>() {
                override fun onSuccess(response: Response<BaseBean>) {
                    // On success the whole list is fetched again, so the claimed coupon's new
                    // state comes from the server. A failed result only shows a toast.
                    if (response.body().isSuccess) {
                        requestCouponsList()
                    } else {
                        Toast.makeText(this@CollarCouponsActivity, "领取失败", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            })
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        requestCouponsList()
    }

    /**
     * Read from the default MMKV store on every access, so a changed login is picked up. It is
     * null if nothing is stored under the key.
     */
    private val userId: String?
        get() = MMKV.defaultMMKV().decodeString("userId")

    private fun requestCouponsList() {
        OkGo.post<CollarCouponsBean>(HttpConstant.COUPONS_LIST)
            .tag(this)
            .params("userId", userId)
            .execute(object : JsonCallback<CollarCouponsBean>() {
                override fun onSuccess(response: Response<CollarCouponsBean>) {
                    // The refresh indicator is finished and the rows are replaced only when the
                    // body reports success.
                    if (response.body().isSuccess) {
                        refresh.finishRefresh()
                        mAdapter.setNewData(response.body().data)
                    }
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending requests tagged with this activity, so their callbacks do not reach views
        // of a destroyed screen.
        OkGo.getInstance().cancelTag(this)
    }

    override fun initTitle() = "领劵"

    protected fun initLayoutId(): Int {
        return R.layout.collar_coupons_activity
    }
}
