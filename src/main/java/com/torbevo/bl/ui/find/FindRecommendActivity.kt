/*
 * Shows the helpers the server recommends for an errand described by the launching intent's
 * extras, and lets the user phone a helper or hire one. The refresh layout and recycler view are
 * wired to the adapter, then a child-click listener is registered and the first fetch runs. The
 * fetch posts the buy type and coordinates, then either fills the list or shows the empty view.
 * Hiring asks for confirmation, then posts an order built from the same extras plus the chosen
 * helper's id. A code of 0 opens the success screen and closes this one. Every request is tagged
 * with the activity, so destroying it cancels whatever is still in flight.
 */
package com.torbevo.bl.ui.find

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseBackActivity
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.Order
import com.torbevo.bl.beans.find.FindRecommendBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.dialogs.ConfirmDialog
import com.torbevo.bl.ui.OrderSuccessActivity
import com.torbevo.bl.ui.find.adapter.FindRecommendAdapter
import com.torbevo.bl.utils.OtherTool
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.find_recommend_activity.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONObject

class FindRecommendActivity : BaseBackActivity(), OnRefreshListener, OnLoadMoreListener {
    /**
     * Starts with an empty list. Each fetch either replaces its whole contents through setNewData
     * or clears it.
     */
    internal val mAdapter: FindRecommendAdapter by lazy {
        FindRecommendAdapter(mContext, arrayListOf())
    }
    /**
     * Each extra is read lazily on first access and is null when the intent lacks that key. The
     * same values feed both the fetch and the order submission.
     */
    private val buyType: String? by lazy {
        intent.getStringExtra("BUY_TYPE")
    }
    private val lat: String? by lazy {
        intent.getStringExtra("LAT")
    }
    private val lng: String? by lazy {
        intent.getStringExtra("LNG")
    }
    private val remark: String? by lazy {
        intent.getStringExtra("REMARK")
    }
    private val endAddress: String? by lazy {
        intent.getStringExtra("END_ADDRESS")
    }
    private val endAddressDetail: String? by lazy {
        intent.getStringExtra("END_ADDRESS_DETAIL")
    }
    private val endContactPerson: String? by lazy {
        intent.getStringExtra("END_CONTACT_PERSON")
    }
    private val endTelephoneNumber: String? by lazy {
        intent.getStringExtra("END_TELEPHONE_NUMBER")
    }
    private val helpTime: String? by lazy {
        intent.getStringExtra("HELP_TIME")
    }
    private val estimatedCost: String? by lazy {
        intent.getStringExtra("ESTIMATED_COST")
    }
    /**
     * Read from the default MMKV store the first time submitApi runs, and null if no "userId" was
     * ever stored.
     */
    private val userId: String? by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    override fun initLayout() = R.layout.find_recommend_activity

    /**
     * The activity itself serves as both the pull-to-refresh and the load-more listener.
     */
    override fun initView() {
        srl_recommend.setOnRefreshListener(this)
        srl_recommend.setOnLoadMoreListener(this)
        rv_recommend.layoutManager = LinearLayoutManager(mContext)
        rv_recommend.adapter = mAdapter
    }

    override fun init() {
        mAdapter.setOnChildClickListener(object : BaseAdapter.OnChildClickListener {
            override fun click(view: View?, position: Int) {
                val item = mAdapter.getItem(position)
                when (view!!.id) {
                    R.id.iv_helperCall -> {
                        ConfirmDialog().apply {
                            withArguments("title" to "联系帮手", "msg" to item.contactNumber)
                            // Only dialog result type 1 places the call. Any other type closes the
                            // dialog with no further effect.
                            setDialogListener { type, _ ->
                                if (type == 1) {
                                    OtherTool.callPhone(mContext, item.contactNumber)
                                }
                            }
                            show(supportFragmentManager, "lxbs")
                        }
                    }
                    R.id.tv_helperOrder -> {
                        ConfirmDialog().apply {
                            withArguments("title" to "雇佣帮手", "msg" to "确定雇佣该帮手")
                            setDialogListener { type, _ ->
                                if (type == 1) {
                                    // Passes the helper id of the row that was tapped, which is
                                    // captured as item when the click happens.
                                    submitApi(item.id)
                                }
                            }
                            show(supportFragmentManager, "gybs")
                        }
                    }
                }
            }
        })
        // Runs after the click listener is registered, so rows shown by the first response are
        // already clickable.
        recommendHelperApi()
    }

    override fun initTitle() = "推荐帮手"

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // The indicator stops after a fixed 1200 ms, whether or not the request has returned by
        // then. The list is replaced only when the response arrives.
        refreshLayout.finishRefresh(1200)
        recommendHelperApi()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // Stops the load-more indicator after 1200 ms without requesting another page, so the list
        // stays as it is.
        refreshLayout.finishLoadMore(1200)
    }

    /**
     * 获取推荐帮手接口
     */
    private fun recommendHelperApi() {
        OkGo.post<FindRecommendBean>(HttpConstant.FIND_RECOMMEND)
            .tag(this)
            .params("buyType", buyType)
            .params("startLatitude", lat)
            .params("startLongitude", lng)
            .execute(object : JsonCallback<FindRecommendBean>() {
                override fun onSuccess(response: Response<FindRecommendBean>?) {
                    // A failed response and an empty data list end the same way: the empty view is
                    // shown and the adapter is cleared. Only a non-empty list hides the empty
                    // view.
                    if (response!!.body().isSuccess) {
                        if (response.body().data.size > 0) {
                            ll_empty.gone()
                            mAdapter.setNewData(response.body().data)
                        } else {
                            ll_empty.visible()
                            mAdapter.clear()
                        }
                    } else {
                        ll_empty.visible()
                        mAdapter.clear()
                    }
                }
            })
    }

    /**
     * 提交订单接口
     */
    internal fun submitApi(helperId: String) {
        // Most fields come from the intent extras. serviceCost and paymentPrice are fixed at "0",
        // and the numeric flags are sent as constants.
        OkGo.post<String>(HttpConstant.FIND_ADD_ORDER)
            .tag(this)
            .params("sysUserId", 1)
            .params("userId", userId)
            .params("orderType", 0)
            .params("helperType", buyType)
            .params("serviceCost", "0")
            .params("content", remark)
            .params("endAddress", endAddress)
            .params("endAddressDetail", endAddressDetail)
            .params("endLongitude", lng)
            .params("endLatitude", lat)
            .params("endContactPerson", endContactPerson)
            .params("endTelephoneNumber", endTelephoneNumber)
            .params("paymentPrice", "0")
            .params("helpeTime", helpTime)
            .params("estimatedCost", estimatedCost)
            .params("helperId", helperId)
            .params("isUpFloor", 0)
            .params("isUpMouth", 0)
            .params("isUse", 1)
            .execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>?) {
                    // The body is parsed by hand rather than through JsonCallback. A body that is
                    // not JSON makes JSONObject throw.
                    val jsonObject = JSONObject(response!!.body())
                    // Only code 0 counts as success. Any other code does nothing here and shows
                    // the user no message.
                    if (jsonObject.getInt("code") == 0) {
                        val order = Gson().fromJson(jsonObject.getString("data"), Order::class.java)
                        // The parsed Order is passed under the "data" key. finish() then removes
                        // this screen, so pressing back from the success screen skips it.
                        startActivity<OrderSuccessActivity>("data" to order)
                        finish()
                    }
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every OkGo request tagged with this activity, so no callback touches ll_empty or
        // the adapter after the views are gone.
        OkGo.getInstance().cancelTag(this)
    }
}
