/*
 * Shows the order-placed screen, where a three-second countdown on tvOrderDetail gates access to
 * the order detail. An RxJava interval ticks once a second on the main thread, lowering count and
 * updating the label. When count reaches zero the interval stops itself and the button becomes
 * clickable; a click calls getDetail, which fetches the full order and hands it to
 * OrderDetailActivity. The interval's Disposable is kept in a CompositeDisposable that onDestroy
 * disposes, so ticks stop if the screen closes early. The system back key is ignored, and tvBack
 * is the only way out.
 */
package com.torbevo.bl.ui

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.beans.Order
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.user.OrderDetailActivity
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_order_success.*
import org.jetbrains.anko.startActivity
import java.util.concurrent.TimeUnit

class OrderSuccessActivity : TitleActivity() {

    /**
     * Set in onSubscribe so that onNext can stop its own interval once the countdown ends.
     */
    var disposable: Disposable?=null

    /**
     * 数据
     */
    private val order by lazy {
        intent.getParcelableExtra<Order>("data")
    }

    /**
     * 倒计时秒数， 默认3
     */
    private val defaultCount = 3
    /**
     * Lowered before it is shown, so with the default of 3 the ticks at 1s, 2s and 3s show 2, then
     * 1, then reach 0, which switches the button to its clickable state.
     */
    var count = defaultCount

    private val mCompositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_success)
        setTitle("下单成功")


        // 订单详情计时器
        Observable.interval(1000, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onNext(t: Long) {
                    count --
                    tvOrderDetail.text = "订单详情(${count}s)"
                    tvOrderDetail.setBackgroundResource(R.drawable.shape_gray_4r)
                    if (count <= 0) {
                        // Disposing here ends the interval; without it count would go negative and
                        // the click handler and label would be reset every second.
                        disposable?.dispose()
                        // 取消倒计时，可以点击
                        tvOrderDetail.isEnabled = true
                        tvOrderDetail.setOnClickListener {
                            getDetail()
                        }
                        tvOrderDetail.text = "查看订单详情"
                        tvOrderDetail.setBackgroundResource(R.drawable.shape_accent_4r)
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    // Also registered in the composite, so onDestroy stops the timer if the
                    // activity closes before the count reaches zero.
                    addDisposable(d)

                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                }

            })

        // 隐藏返回
        tv_left.invisible()
        tvBack.setOnClickListener {
            finish()
        }

        // 订单类型为 4 时展示兑换码
        if (order?.orderType == 4) {
            // The code is shown only for type 4 orders whose isDelivery is anything other than
            // "0", including null.
            if (order?.isDelivery != "0") {
                tvCode.visible()
                tvCode.text = "兑换码\n${order?.redeemCode}"
            }
        }
    }

    /**
     * 获取详情
     */
    internal fun getDetail() {
        showDialog(canCancel = false)
        // A missing order or id falls back to an empty orderRecordId rather than skipping the
        // request.
        val orderId = order?.id ?: ""
        Api.get().post("user/orderRecord/getOrderDetail", mapOf(
                "orderRecordId" to orderId
        ))
                .defaultScheduler()
                .subscribe(object: RespSubscriber<Order>(this) {

                    override fun onSuccess(data: Order?, msg: String?) {
                        // A null body leaves this screen open; on success the screen is closed, so
                        // returning from the detail does not come back here.
                        if (data != null) {
                            startActivity<OrderDetailActivity>(
                                    "data" to data
                            )
                            finish()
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

    internal fun addDisposable(disposable: Disposable) {
        mCompositeDisposable.add(disposable)
    }

    private fun dispose() {
        // dispose() 是判断容器是否可用。 clear() 可以继续添加 disposable
        if (!mCompositeDisposable.isDisposed) {
            mCompositeDisposable.dispose()
        }
    }

    override fun onDestroy() {
        dispose()
        super.onDestroy()
    }

    /**
     * Left empty so the hardware back key does nothing; tvBack is the only way to leave.
     */
    override fun onBackPressed() {
    }


}
