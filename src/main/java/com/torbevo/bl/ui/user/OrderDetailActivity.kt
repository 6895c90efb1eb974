/*
 * Shows one order's details: it loads the order passed in the launching intent, fetches its latest
 * state from the server, and swaps in a detail fragment chosen by order type. A single title-bar
 * action button changes meaning with the order status (cancel, complain or delete), and its
 * handler, the dialogs and the cancel and complaint screens all read and write the shared `order`
 * field. A local broadcast with a matching order id, a successful cancel, or a return from the
 * cancel screen each trigger `refreshOrder`, which re-fetches and redraws. Platform settings are
 * fetched once in `onCreate` to get the service phone used by `contactPlatform`.
 */
package com.torbevo.bl.ui.user

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewCompat
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.hidePhone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.beans.Order
import com.torbevo.bl.dialogs.ConfirmDialog
import com.torbevo.bl.dialogs.PayDialog
import com.torbevo.bl.fragments.OrderFindHelperDetailFragment
import com.torbevo.bl.fragments.OrderGoShopDetailFragment
import com.torbevo.bl.fragments.OrderHelpBuyDetailFragment
import com.torbevo.bl.fragments.OrderHelpTakeOrDeliveryDetailFragment
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.CancelOrderActivity
import com.torbevo.bl.ui.ComplaintActivity
import com.torbevo.bl.ui.nearby.NearbySuccessfullyOrderedActivity
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast

class OrderDetailActivity : TitleActivity() {

    /**
     * Starts empty and is replaced by the intent extra, then by each server response, so every
     * click handler sees whatever was loaded last.
     */
    var order = Order()

    /**
     * Stays empty until `getAppSetting` succeeds, so `contactPlatform` has no number before that.
     */
    var servicePhone = ""

    /**
     * Lazy so that registration in `onCreate` and unregistration in `onDestroy` use the same
     * instance.
     */
    private val orderStateChangeReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The id is compared with `order.id` when the broadcast arrives, not when the
                // receiver is registered, so it matches the order loaded by then.
                if (intent?.action == "action_order_state_changed" &&
                    intent.hasExtra("id") &&
                    intent.getStringExtra("id") == order.id
                )
                    // Hops to the main thread because `refreshOrder` shows a dialog and later
                    // replaces a fragment.
                    runOnUiThread { refreshOrder() }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        setTitle("")

        // Registered before the intent order is read; a broadcast arriving first is compared
        // against the empty order's id.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(orderStateChangeReceiver, IntentFilter("action_order_state_changed"))

        ViewCompat.setElevation(titleLayout, dip(5).toFloat())
        tv_right.setOnClickListener {
            // The branches mirror the labels set in `refreshContentUI`, so the tap action always
            // matches the text shown.
            when (order.orderStatus) {
                4, 14 -> {
                    // If `isComplaint` is anything but 1, only a one-button notice appears and the
                    // complaint screen is not opened; `onActivityResult` sets it to 0 after a
                    // complaint, which sends the next tap here.
                    if (order.isComplaint != 1) {
                        ConfirmDialog().withArguments(
                            "title" to "提示",
                            "msg" to "您已经投诉过本次服务的帮手，还需投诉可以直接联系平台",
                            "hideLeft" to true
                        ).apply {
                            setDialogListener { _, _ ->
                            }
                        }.show(supportFragmentManager, "cd")
                        return@setOnClickListener
                    }
                    // Request code 2 is handled in `onActivityResult`.
                    startActivityForResult<ComplaintActivity>(
                        2,
                        "id" to order.id,
                        "helperId" to order.helperId
                    )
                }
                0 -> {
                    ConfirmDialog().withArguments("msg" to "您确定要删除该订单吗？").apply {
                        setDialogListener { which, _ ->
                            if (which == 1) {
                                deleteOrder()
                            }
                        }
                    }.show(supportFragmentManager, "cd")
                }
                else -> getOrderDetail {
                    checkCancel()
                }
            }
        }
        // Without the extra, `order` stays empty and no detail request is made.
        if (intent.hasExtra("data")) {
            order = intent.getParcelableExtra<Parcelable>("data") as Order
            refreshOrder()
        }
        // Runs after the intent order is loaded so its start coordinates are used; the refresh
        // above is asynchronous and has not replaced `order` yet.
        getAppSetting()
    }

    // 刷新布局 同时判断按钮显示不显示
    private fun refreshContentUI(order: Order) {
        // Reset first so that statuses not listed below, such as 12, leave the button hidden.
        tv_right.invisible()
        when (order.orderStatus) {
            1, 2, 3, 9, 10, 11, 13, 15 -> {
                tv_right.text = "取消订单"
                // A non-empty `userCancelTime` hides the button, so cancelling can't be retried
                // from here.
                if (order.userCancelTime.isNotEmpty()) {
                    tv_right.gone()
                } else {
                    tv_right.visible()
                }
            }
            4, 14 -> {
                // 类型 4 的订单仅在 isDelivery 为 "0" 时可投诉
                if (order.orderType != 4 ||
                    order.orderType == 4 && order.isDelivery == "0"
                ) {
                    tv_right.text = "投诉帮手"
                    tv_right.visible()
                }
            }
            0 -> {
                tv_right.text = "删除订单"
                if (order.userCancelTime.isNotEmpty())
                    tv_right.gone()
                else
                    tv_right.visible()
            }
            else -> {
            }
        }
        // Type 4 reuses the help-buy fragment when `isDelivery` is "0"; every type other than 0, 2
        // and 4 gets the take-or-deliver fragment.
        val fragment: BaseFragment = when (order.orderType) {
            0 -> OrderFindHelperDetailFragment()
            2 -> OrderHelpBuyDetailFragment()
            4 -> {
                if (order.isDelivery == "0") {
                    OrderHelpBuyDetailFragment()
                } else {
                    OrderGoShopDetailFragment()
                }
            }
            else -> {
                OrderHelpTakeOrDeliveryDetailFragment()
            }
        }
        fragment.withArguments(
            "data" to order
        )
        // Set by hand because the fragment is added directly, not through a pager that would set
        // the hint.
        fragment.userVisibleHint = true
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.flContainer, fragment, "content")
            .commitAllowingStateLoss()
    }

    fun refreshOrder() {
        getOrderDetail { refreshContentUI(order) }
    }

    /**
     * `next` runs only on success; on error the subscriber's default handling (with toast) applies
     * and `order` is left unchanged.
     */
    private fun getOrderDetail(next: () -> Unit) {
        showDialog()
        Api.get().post(
            "user/orderRecord/getOrderDetail",
            mapOf(
                "orderRecordId" to order.id
            )
        ).defaultScheduler()
            .subscribe(object : RespSubscriber<Order>(this) {
                override fun onSuccess(result: Order?, message: String?) {
                    // A null result resets `order` to an empty Order, which also clears its id for
                    // later requests.
                    order = result ?: Order()
                    next()
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * 检查是否能取消
     */
    private fun checkCancel() {
        // Order matters: status 12 is checked before the cancel time, and only when both pass is
        // the cancel started.
        when {
            order.orderStatus == 12 -> { // 帮手服务中
                toast("帮手正在为您服务，不能取消")
            }
            order.userCancelTime.isNotEmpty() -> {  // 如果是已拒绝的订单
                toast("已拒绝的订单, 无法取消")
            }
            else -> { // 取消操作
                cancelOrder()
            }
        }
    }

    /**
     * 取消订单：状态为 0 时直接请求取消，否则跳转到取消界面
     */
    private fun cancelOrder() {
        // Captured before the request because `order` can be replaced by a refresh while the
        // request is in flight.
        val id = order.id
        when (order.orderStatus) {
            // Only status 0 is cancelled directly; every other status goes through the cancel
            // screen.
            0 -> {
                showDialog()
                Api.get().post(
                    "user/orderRecord/cancelOrder",
                    mapOf(
                        "orderRecordId" to id
                    )
                ).defaultScheduler()
                    .subscribe(object : RespSubscriber<JsonPrimitive>(this) {
                        override fun onSuccess(result: JsonPrimitive?, message: String?) {
                            // Set locally for the moment until `refreshOrder` overwrites `order`
                            // with the server copy.
                            order.orderStatus = 5
                            refreshOrder()
                        }

                        override fun showToast(): Boolean {
                            return true
                        }

                        override fun onError(code: Int, msg: String) {
                            super.onError(code, msg)
                        }
                    })
            }
            else -> {
                // Orders of type 0 are passed as type 1 to the cancel screen; all other types are
                // passed as 0.
                val type = if (order.orderType == 0) 1 else 0

                // Request code 1 is answered in `onActivityResult` by a refresh.
                startActivityForResult<CancelOrderActivity>(
                    1,
                    "type" to type,
                    "id" to id,
                    "data" to order
                )
            }
        }
    }

    // 得到配置信息
    private fun getAppSetting() {
        // Both coordinates must be non-null; `!!` throws a NullPointerException otherwise, for
        // example when no order extra was given.
        Api.get().postDouble(
            "user/tAppSet/getAppSet",
            mapOf(
                "latitude" to order.startLatitude!!,
                "longitude" to order.startLongitude!!
            )
        ).defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject?>(this) {
                override fun onSuccess(result: JsonObject?, message: String?) {
                    result?.let {
                        // Only the service phone is kept from the settings object.
                        servicePhone = it.optString("servicePhone")
                    }
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * 点击联系平台, 让用户选择联系
     */
    fun contactPlatform() {
        // The dialog shows the number through `hidePhone`, but the call uses the full number.
        ConfirmDialog().withArguments("title" to "联系平台", "msg" to hidePhone(servicePhone)).apply {
            setDialogListener { which, _ ->
                if (which == 1) {
                    callPhone(servicePhone)
                }
            }
        }.show(supportFragmentManager, "cd")
    }

    fun showPayDialog() {
        PayDialog().withArguments("data" to order).apply {
            // Confirming opens the success screen with the merchant and order ids; any other
            // choice re-fetches the order to pick up its payment state.
            setDialogListener { which, _ ->
                if (which == 1) {
                    startActivity<NearbySuccessfullyOrderedActivity>(
                        "BUSINESS_ID" to order.merchantId,
                        "ORDER_ID" to order.id,
                        "FULL" to order.full
                    )
                } else {
                    refreshOrder()
                }
            }
        }.show(supportFragmentManager, "pay")
    }

    /**
     * 删除订单
     */
    fun deleteOrder() {
        // The user id is read from the default MMKV store and sent along with the order id.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        showDialog()
        Api.get().post(
            "user/orderRecord/deleteOrder",
            mapOf(
                "orderRecordId" to order.id,
                "userId" to userId
            )
        ).defaultScheduler()
            .subscribe(object : RespSubscriber<JsonPrimitive>(this) {
                override fun onSuccess(result: JsonPrimitive?, message: String?) {
                    toast("删除成功")
                    // Returns RESULT_OK so the caller knows the order is gone, then closes this
                    // screen.
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed child screens change nothing here.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> {        // 取消回调，刷新详情
                    refreshOrder()
                }
                2 -> {       // 投诉回调，设置属性投诉过
                    order.isComplaint = 0
                }
            }
        }
    }

    override fun onDestroy() {
        try {
            // Any exception from unregistering is swallowed so `super.onDestroy` still runs.
            LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(orderStateChangeReceiver)
        } catch (ignored: Exception) {
        }
        super.onDestroy()
    }
}
