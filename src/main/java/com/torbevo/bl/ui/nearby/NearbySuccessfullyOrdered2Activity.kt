/*
 * Shows a prize wheel after an order is placed. On start it loads the merchant's prize list into
 * the wheel. The action button, when no spin is running, requests a draw result, starts the wheel,
 * finds the index of the prize whose level matches the result and asks the wheel to stop there.
 * Two seconds later it opens either an address screen or the main screen. Back navigation does
 * nothing, so the user leaves only through the two text buttons or a draw result, and pending OkGo
 * requests tagged with this activity are cancelled in onDestroy.
 */
package com.torbevo.bl.ui.nearby

import android.content.Intent
import android.support.v4.content.ContextCompat
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.widget.ProgressDialog
import com.torbevo.bl.R
import com.torbevo.bl.base.BaseBackActivity
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.LotteryListBean
import com.torbevo.bl.beans.LotteryResultBean
import com.torbevo.bl.beans.Order
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.user.OrderDetailActivity
import com.jaeger.library.StatusBarUtil
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.nearby_successfully_ordered_activity2.*
import org.jetbrains.anko.startActivity
import java.util.concurrent.TimeUnit

class NearbySuccessfullyOrdered2Activity: BaseBackActivity(), RequestHelper {

    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    private val orderId by lazy {
        intent.getStringExtra("ORDER_ID")
    }

    private val merchantId by lazy {
        intent.getStringExtra("BUSINESS_ID")
    }
    /**
     * Set only by a successful prize-list response and otherwise stays null; it is read when
     * matching the draw result's level to a wheel index.
     */
    var mData: LotteryListBean? = null
    /**
     * Starts at -1 and changes only when a prize level matches, so with no match or no loaded list
     * the wheel is asked to stop at -1.
     */
    var selectIndex = -1

    private val dialog by lazy {
        ProgressDialog(this, R.style.Theme_ProgressDialog)
    }

    override fun initLayout() = R.layout.nearby_successfully_ordered_activity2

    override fun initTitle() = "下单成功"

    override fun initView() {
        StatusBarUtil.setColor(this, ContextCompat.getColor(mContext,R.color.orange))
    }

    override fun init() {
        // Back navigation is disabled on this screen
        iv_back.setOnClickListener { }

        btn_action.setOnClickListener {

            // Blocks a second draw request while the wheel is still spinning.
            if(!lmpv_lottery.isGameRunning()){
                getResultLotteryApi()
            }
        }

        tv_backHome.setOnClickListener {
            // CLEAR_TOP removes any activities stacked above an existing MainActivity before this
            // screen finishes.
            startActivity(
                Intent(mContext, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            )
            finish()
        }

        tv_orderDetail.setOnClickListener {
            getDetail()
        }
        getLotteryListApi()
    }

    private fun getLotteryListApi(){
        // Type 2 plus the merchant id selects the prize list; a successful body both fills the
        // wheel and is kept for index lookup.
        OkGo.post<LotteryListBean>(HttpConstant.LOTTERY_LIST)
                .tag(this)
                .params("type",2)
                .params("merchantId",merchantId)
                .execute(object : JsonCallback<LotteryListBean>() {

                    override fun onSuccess(response: Response<LotteryListBean>?) {
                        // The !! throws if the response is null; an unsuccessful body leaves the
                        // wheel without data and mData null.
                        if (response!!.body().isSuccess) {
                            mData = response.body()
                            lmpv_lottery.setDefaultData(response.body())
                        }
                    }
                })
    }

    private fun getResultLotteryApi(){
        showDialog()
        OkGo.post<LotteryResultBean>(HttpConstant.LOTTERY_RESULT)
                .tag(this)
                .params("merchantId",merchantId)
                .params("type",2)
                .params("userId",userId)
                .params("orderId",orderId)
                .execute(object : JsonCallback<LotteryResultBean>() {

                    override fun onSuccess(response: Response<LotteryResultBean>?) {
                        // The dialog is dismissed and the wheel started before isSuccess is
                        // checked, so the wheel spins even for a failed draw.
                        dismissDialog()
                        lmpv_lottery.startGame()
                        if (response!!.body().isSuccess) {
                            var randomLevel = response.body().data.level
                            // When the prize list has not loaded, mData is null and only the index
                            // lookup is skipped; the wheel is still told to stop and navigation
                            // follows.
                            mData?.apply {
                                // Keeps the last match: with levels [1, 3, 3] and result level 3,
                                // selectIndex ends as 2.
                                for (i in 0 until data.size) {
                                    if (data[i].level == response.body().data.level) {
                                        selectIndex = i
                                    }
                                }
                            }
                                lmpv_lottery.tryToStop(selectIndex)
                                // The 2000 ms timer lets the wheel settle before navigation; its
                                // subscription is handed to addDisposable when subscribed.
                                Observable.timer(2000,TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).doOnSubscribe {
                                    addDisposable(it)
                                }.subscribe {
                                    // When isKind is 1 the address screen gets discountUrl and
                                    // insertCoupon and this activity stays open. Any other value
                                    // returns to MainActivity with STATUS 1 and finishes.
                                    if(1 == response.body().data.isKind) {
                                        startActivity<NearbySuccessfullyOrderedAddressActivity>("URL" to response.body().data.discountUrl, "COUPON_ID" to response.body().data.insertCoupon)
                                    } else {
                                        startActivity(Intent(mContext, MainActivity::class.java).addFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("STATUS",1)
                                        )
                                        finish()
                                    }
                                }
                        } else {
                            // A failed draw returns to MainActivity without the STATUS extra.
                            startActivity(
                                    Intent(mContext, MainActivity::class.java).addFlags(
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    )
                            )
                            finish()
                        }
                    }
                })
    }

    /**
     * Left empty without calling super, so the system back action never closes this screen.
     */
    override fun onBackPressed() {

    }

    private fun getDetail() {
        // Non-cancellable, so the user cannot dismiss the dialog while the order detail loads.
        showDialog(canCancel = false)
        Api.get().post("user/orderRecord/getOrderDetail", mapOf("orderRecordId" to orderId))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<Order>(this, null) {
                override fun onSuccess(order: Order?, msg: String?) {
                    // A null order leaves this screen open. A non-null order opens its detail page
                    // and finishes this one.
                    order?.let {
                        startActivity<OrderDetailActivity>("data" to it)
                        finish()
                    }
                }

                override fun showToast() = true
            })
    }

    fun showDialog(msg: String = "加载中...", canCancel: Boolean = true) {
        // A cancellable dialog drops any earlier cancel listener; a non-cancellable one keeps its
        // listener.
        if (canCancel) dialog.setOnCancelListener(null)
        dialog.setCanceledOnTouchOutside(canCancel)
        dialog.setCancelable(canCancel)
        dialog.setMessage(msg)
        // Repeated calls while the dialog is showing only update its message and cancel settings.
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    fun dismissDialog() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    override fun onDestroy() {
        dismissDialog()
        super.onDestroy()
        // Cancels the list and result requests still pending under this activity's tag.
        OkGo.getInstance().cancelTag(this)
    }

    /**
     * The RequestHelper hooks below are left empty; getDetail's subscriber shows its own toasts.
     */
    override fun errorToast(msg: String?) {
    }

    override fun onBindHelper(disposable: Disposable) {
    }

    override fun onRequestFinish() {
    }
}
