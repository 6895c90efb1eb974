/*
 * Shows the success screen after a nearby order, with three parts. A three-second countdown
 * unlocks the order-detail button. An optional lottery panel spins and stops on the won prize. A
 * full-return coupon card is filled from the launching intent. The lottery path runs
 * getLotteryListApi, then getResultLotteryApi two seconds later. That call maps the won level to a
 * panel cell and stops the panel, and two seconds after that it leaves for the address screen or
 * the main screen. OkGo requests are tagged with the activity and cancelled in onDestroy, and Rx
 * timers are handed to addDisposable.
 */
package com.torbevo.bl.ui.nearby

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.util.Log
import android.widget.Toast

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import cn.kt.baselib.widget.ProgressDialog

import com.torbevo.bl.R
import com.torbevo.bl.base.BaseBackActivity
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.LotteryListBean
import com.torbevo.bl.beans.LotteryResultBean
import com.torbevo.bl.beans.Order
import com.torbevo.bl.beans.find.FindCalculateThePriceBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.ShopDetailActivity
import com.torbevo.bl.ui.user.OrderDetailActivity
import com.bumptech.glide.Glide
import com.jaeger.library.StatusBarUtil
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.annotations.NonNull
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.nearby_successfully_ordered_activity.*

/**
 * 附近下单成功
 */
class NearbySuccessfullyOrderedActivity : BaseBackActivity(), RequestHelper {


    // Holds the countdown subscription so onNext can stop the interval once the count reaches
    // zero.
    var disposable: Disposable? = null
    // Prize list from the last successful lottery-list response; getResultLotteryApi searches it
    // for the won level and does nothing more after starting the spin while it is null.
    var mData: LotteryListBean? = null
    private var mLotteryAnimDisposable: Disposable? = null
    // Read from the default MMKV store on first access and sent as userId with the lottery-result
    // request.
    private val userId: String? by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val orderId: String? by lazy { intent.getStringExtra("ORDER_ID") }
    private val merchantId: String? by lazy { intent.getStringExtra("BUSINESS_ID") }
    // False when the launching intent has no CAN_LOTTERY extra, which hides the lottery area.
    private val isLottery: Boolean by lazy { intent.getBooleanExtra("CAN_LOTTERY", false) }
    private val defaultCount = 3
    // Seconds left before the order-detail button unlocks; each tick takes one off, so 3 goes to
    // 2, 1, 0 and the button unlocks on the third tick.
    var count = defaultCount
    // Panel cell to stop on; stays -1 if no prize in mData matches the won level.
    var selectIndex = -1
    // Created on the first showDialog or dismissDialog call.
    private val dialog: ProgressDialog by lazy {
        ProgressDialog(this, R.style.Theme_ProgressDialog)
    }

    override fun initLayout(): Int {
        return initLayoutRes()
    }

    override fun initView() {
        StatusBarUtil.setColor(this, ContextCompat.getColor(mContext, R.color.orange))
    }

    // Runs the countdown, lottery and coupon setup; the interval emits once per second and its
    // callbacks run on the main thread.
    override fun init() {
        iv_back.setOnClickListener { finish() }
        //订单详情
        Observable.interval(1000, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(@NonNull d: Disposable) {
                        // Kept so onNext can cancel this interval; it is also registered through
                        // addDisposable.
                        disposable = d
                        addDisposable(d)
                    }

                    override fun onNext(@NonNull t: Long) {
                        count--
                        tv_orderDetail.text = "订单详情(${count}s)"
                        tv_orderDetail.setBackgroundResource(R.drawable.order_back_detail_gray)

                        // At zero the interval is cancelled, and the button gets its normal text,
                        // its normal background and a click listener that calls getDetail; the
                        // "(0s)" text set just above is replaced at once.
                        if (count <= 0) {
                            disposable?.dispose()
                            tv_orderDetail.text = "订单详情"
                            tv_orderDetail.setBackgroundResource(R.drawable.order_back_detail)
                            tv_orderDetail.isEnabled = true
                            tv_orderDetail.setOnClickListener { getDetail() }
                        }
                    }

                    override fun onError(@NonNull e: Throwable) {
                    }
                })
        btn_action.isEnabled = false
        // Back-home opens MainActivity without extras and closes this screen.
        tv_backHome.setOnClickListener {
            val intent = Intent()
            intent.setClass(mContext, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
        // The lottery list is requested only when the intent allowed a lottery.
        if (!isLottery) {
            mCouponLl.gone()
        } else {
            mCouponLl.visible()
            getLotteryListApi()
        }

        //附近下单需要展示满返券
        val full = intent.getSerializableExtra("FULL") as? FindCalculateThePriceBean.Full
        // Without a FULL extra or a fullReturn value, the coupon card is hidden and init ends
        // here; this block comes last, so no other setup is skipped.
        if (null == full) {
            mFullReturnPriceLl.gone()
            return
        }
        if (null == full.fullReturn) {
            mFullReturnPriceLl.gone()
            return
        }
        val fullReturn = full.fullReturn
        // fullReturn holds spend and reward joined by a dash. For example, "100-20" splits into
        // ["100", "20"] and shows as 满100返20优惠券 with price ¥20.
        val split = fullReturn.split("-")
        mCouponNameTv.text = "满${split[0]}返${split[1]}优惠券"
        tvType.text = "满返券"
        tvPrice.text = "¥${split[1]}"
        tvLimitDate.text = "${full.endTime}到期"
        tvLimit.text = "满${split[0]}元可以抵用，仅限指定商家可用。"
        name.text = full.name
        Glide.with(this).load(full.merchantLogo).into(icon)
        tvUseNow.setOnClickListener {
            try {
                val intent = Intent(this, ShopDetailActivity::class.java)
                // this.intent is needed because the local intent shadows the activity's launching
                // intent; BUSINESS_ID is the same extra that merchantId reads.
                intent.putExtra("id", this.intent.getStringExtra("BUSINESS_ID"))
                startActivity(intent)
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    // Posts type 2 with the merchant id to fetch the prizes shown on the lottery panel.
    private fun getLotteryListApi() {

        OkGo.post<LotteryListBean>(HttpConstant.LOTTERY_LIST)
            .tag(this)
            .params("type", 2)
            .params("merchantId", merchantId)
            .execute(object : JsonCallback<LotteryListBean>() {
                override fun onSuccess(response: Response<LotteryListBean>) {
                    // Only a successful body is stored and shown; on failure mData stays null and
                    // no result request is made.
                    if (response.body().isSuccess) {
                        mData = response.body()
                        lmpv_lottery.setDefaultData(response.body())
                        // The result request is made only when the panel is idle, after a
                        // two-second pause delivered on the main thread.
                        if (!lmpv_lottery.isGameRunning()) {
                            Observable.timer(2000, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .doOnSubscribe { disposable -> addDisposable(disposable) }
                                .subscribe { getResultLotteryApi() }
                        }
                    }
                }

            })
    }

    // Asks the server which prize this user won for this order and merchant, then drives the panel
    // to that prize and navigates away.
    fun getResultLotteryApi() {
        OkGo.post<LotteryResultBean>(HttpConstant.LOTTERY_RESULT)
            .tag(this)
            .params("merchantId", merchantId)
            .params("type", 2)
            .params("userId", userId)
            .params("orderId", orderId)
            .execute(object : JsonCallback<LotteryResultBean>() {
                override fun onSuccess(response: Response<LotteryResultBean>) {
                    // The panel starts spinning as soon as any response arrives, before success is
                    // checked.
                    lmpv_lottery.startGame()
                    if (response.body().isSuccess) {
                        var level = response.body().data.level
                        if (mData != null) {
                            // There is no break, so if several prizes share the level, the last
                            // one wins.
                            for (i in 0 until mData!!.data.size) {
                                if (mData!!.data[i].level == response.body().data.level) {
                                    selectIndex = i
                                }
                            }
                            // Map the prize's list position to its cell on the lottery panel
                            when (selectIndex) {
                                // For example, list position 3 lands on cell 0 and position 5 on
                                // cell 7. Positions 4 and 6 keep their index, and any value
                                // outside 0..7, including -1, passes through unchanged.
                                0 -> selectIndex = 1
                                1 -> selectIndex = 2
                                2 -> selectIndex = 3
                                3 -> selectIndex = 0
                                4 -> {
                                    selectIndex = 4
                                }
                                5 -> selectIndex = 7
                                6 -> selectIndex = 6
                                7 -> selectIndex = 5
                            }
                            // Both timers start at the same moment, so the stop request comes at
                            // two seconds and navigation comes two seconds after it.
                            Observable.timer(2000, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .doOnSubscribe { disposable -> addDisposable(disposable) }
                                .subscribe {
                                    lmpv_lottery.tryToStop(selectIndex)
                                }
                            Log.e(
                                "----------抽奖：",
                                "${response.body().data.level}${response.body().data.isKind}${response.body().data.discountUrl}"
                            )
                            Observable.timer(4000, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .doOnSubscribe { disposable -> addDisposable(disposable) }
                                .subscribe {
                                    // When isKind is 1, the address screen opens with the prize
                                    // URL and coupon id, and this activity stays open. Any other
                                    // value shows a toast with the discount value and name, then
                                    // returns to MainActivity with STATUS 1 and closes.
                                    if (1 == response.body().data.isKind) {
                                        val intent = Intent(
                                            mContext,
                                            NearbySuccessfullyOrderedAddressActivity::class.java
                                        )
                                        intent.putExtra("URL", response.body().data.discountUrl)
                                        intent.putExtra(
                                            "COUPON_ID",
                                            response.body().data.insertCoupon
                                        )
                                        startActivity(intent)
                                    } else {
                                        val toast = Toast.makeText(
                                            this@NearbySuccessfullyOrderedActivity,
                                            "恭喜您获得1张价值" + response.body().data.discountsPrice + "元的" + response.body().data.discountsName,
                                            Toast.LENGTH_SHORT
                                        );
                                        //显示toast显示的时间周期，取值为 Toast.LENGTH_SHORT 或者是 Toast.LENGTH_LONG
                                        toast.show();
                                        val intent = Intent()
                                        intent.setClass(mContext, MainActivity::class.java)
                                        intent.putExtra("STATUS", 1)
                                        startActivity(intent)
                                        finish()
                                    }
                                }
                        }
                    } else {
                        // A failed result returns to MainActivity without extras and closes this
                        // screen.
                        val intent = Intent()
                        intent.setClass(mContext, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                }

            })
    }

    private fun doLotteryAnim(response: Response<LotteryResultBean>) {
        mLotteryAnimDisposable?.apply {
            if (!isDisposed) mLotteryAnimDisposable?.dispose()
        }
        mLotteryAnimDisposable =
            Observable.timer(1500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).doOnSubscribe { addDisposable(it) }
                .subscribe {
                    if (1 == response.body().data.isKind) {
                        Log.e("----------抽奖：", "中了实物")
                        val intent = Intent()
                        intent.setClass(mContext, NearbySuccessfullyOrderedAddressActivity::class.java)
                        intent.putExtra("URL", response.body().data.discountUrl)
                        intent.putExtra("COUPON_ID", response.body().data.insertCoupon)
                        startActivity(intent)
                    } else {
                        val intent = Intent()
                        intent.setClass(mContext, MainActivity::class.java)
                        intent.putExtra("STATUS", 1)
                        startActivity(intent)
                        finish()
                    }
                }
    }

    // Shows a non-cancellable dialog and requests the order by orderRecordId. A non-null Order is
    // passed as "data" to OrderDetailActivity and this screen closes; a null Order opens nothing.
    fun getDetail() {
        showDialog(canCancel = false)
        Api.get().post("user/orderRecord/getOrderDetail", mapOf("orderRecordId" to orderId))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<Order>(this@NearbySuccessfullyOrderedActivity) {
                override fun onSuccess(genericType: Order?, msg: String?) {
                    genericType?.let {
                        val intent=Intent(mContext,OrderDetailActivity::class.java)
                        intent.putExtra("data",it)
                        startActivity(intent)
                        finish()
                    }
                }

                override fun showToast() = true

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }

            })
    }

    // Message, cancelable and outside-touch flags are updated on every call, but show runs only if
    // the dialog is not already visible; when canCancel is false, any earlier cancel listener is
    // kept.
    fun showDialog(msg: String = "加载中...", canCancel: Boolean = true) {
        if (canCancel) dialog.setOnCancelListener(null)
        dialog.setCanceledOnTouchOutside(canCancel)
        dialog.setCancelable(canCancel)
        dialog.setMessage(msg)
        if (!dialog.isShowing) dialog.show()
    }

    fun dismissDialog() {
        if (dialog.isShowing) dialog.dismiss()
    }

    // The dialog is dismissed before super.onDestroy so its window is not left attached to a
    // destroyed activity. cancelTag drops both lottery requests, which were tagged with this
    // activity, so their callbacks no longer run.
    override fun onDestroy() {
        dismissDialog()
        super.onDestroy()
        OkGo.getInstance().cancelTag(this)
    }

    override fun onRequestFinish() {
    }

    override fun errorToast(msg: String?) {
    }

    override fun onBindHelper(disposable: Disposable) {
    }

    // Layout id returned through initLayout.
    protected fun initLayoutRes(): Int = R.layout.nearby_successfully_ordered_activity

    override fun initTitle(): String = "下单成功"


}
