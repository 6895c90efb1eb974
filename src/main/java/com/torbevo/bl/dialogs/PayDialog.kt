/*
 * A bottom-anchored dialog that shows what is owed on an order, splits it into its cost lines and
 * lets the user pick one of two payment channels. The order comes in through the "data" argument.
 * Tapping pay first asks a route service for a path between the order's start and end points and
 * turns its first path into a delivery time. It then posts either the full payment or the tail
 * payment to the backend and passes the returned string to the chosen pay SDK. Success comes back
 * through onPaySuccess, which sets payState and dismisses. onDismiss then reports payState to
 * dialogListener.
 */
package com.torbevo.bl.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone

import com.torbevo.bl.R
import com.torbevo.bl.base.AppMode
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.Order
import com.torbevo.bl.beans.PayInfo
import com.torbevo.bl.beans.discover.RidePlanBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.utils.PayListener
import com.torbevo.bl.utils.PayUtil
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class PayDialog : BaseDialogFragment<String>(), PayListener {

    /**
     * This is a getter, so every read calls getParcelable again. It throws if the arguments or the
     * "data" entry are missing.
     */
    private val order get() = arguments!!.getParcelable<Order>("data")!!

    // 0: Alipay, 1: WeChat Pay
    var payType = 0

    /**
     * Stays -1 unless a payment succeeds, when it becomes 1. onDismiss passes it to
     * dialogListener, so closing without paying reports -1.
     */
    private var payState = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Makes the dialog full width, anchors it to the bottom and stops taps outside from
        // closing it.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_pay_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        PayUtil.initWeChatPay(context!!, "YOUR_WECHAT_APP_ID")

        // Both channel handlers keep payType and the two selected states in step, so exactly one
        // option looks chosen.
        view.findViewById<TextView>(R.id.tvAliPay).setOnClickListener {
            payType = 0
            view.findViewById<TextView>(R.id.tvAliPay).isSelected = true
            view.findViewById<TextView>(R.id.tvWechatPay).isSelected = false
        }

        view.findViewById<TextView>(R.id.tvWechatPay).setOnClickListener {
            payType = 1
            view.findViewById<TextView>(R.id.tvAliPay).isSelected = false
            view.findViewById<TextView>(R.id.tvWechatPay).isSelected = true
        }

        view.findViewById<TextView>(R.id.tvClose).setOnClickListener {
            dismissAllowingStateLoss()
        }

        view.findViewById<TextView>(R.id.tvPay).setOnClickListener {
            deliveryTime()
        }

        // Registering this dialog lets WeChat results, which do not come back through a direct
        // callback, reach onPaySuccess. The second listener only sets payState and does not
        // dismiss.
        PayUtil.addPayListener(this)
        PayUtil.addPayListener(object : PayListener {
            override fun onPaySuccess() {
                payState = 1
            }

        })
        // The first 5 characters (the title before the line break) get size 14 and color_33, and
        // the second line keeps the view's default style. The WeChat label below does the same
        // over its first 4 characters.
        val builder1 = SpanBuilder("支付宝支付\n使用支付宝安全支付")
            .size(0, 5, 14)
        view.findViewById<TextView>(R.id.tvAliPay).text =
            builder1.color(context!!, 0, 5, R.color.color_33).build()

        val builder2 = SpanBuilder("微信支付\n使用微信安全支付")
            .size(0, 4, 14)
        view.findViewById<TextView>(R.id.tvWechatPay).text =
            builder2.color(context!!, 0, 4, R.color.color_33).build()

        // order status 11 means the tail payment is due
        val pay = if (order.orderStatus != 11) {
            order.paymentPrice.format() + "元"
        } else {
            order.tailPrice.format() + "元"
        }
        // Only the last character, the currency unit, is given size 28. For a 6-character string
        // the span covers index 5 to 6.
        view.findViewById<TextView>(R.id.tvPrice).text =
            SpanBuilder(pay).size(pay.length - 1, pay.length, 28).build()

        val sb = StringBuilder()

        // For a full payment, order type 0 shows only the service cost. Other types show the goods
        // amount when the type is 4, or when the type is 2 with buyWay 0. They then add the run
        // cost unless the type is 4 and isDelivery is "1". A separator is added only when
        // something is already in the text. A tail payment shows only the tail price.
        if (order.orderStatus != 11) {
            if (order.orderType == 0) {
                sb.append("帮手订金${order.serviceCost.format()}元")
            } else {
                if (order.orderType == 4) {
                    sb.append("商品费用${order.goodsAmount.format()}元")
                } else if (order.orderType == 2 && order.buyWay == 0) {
                    sb.append("商品费用${order.goodsAmount.format()}元")
                }
                if (!(order.orderType == 4 && order.isDelivery == "1")) {
                    if (sb.isNotEmpty()) {
                        sb.append("，")
                    }
                    sb.append("跑腿费${order.runCost.format()}元")
                }
            }
        } else {
            sb.append("帮帮尾款${order.tailPrice.format()}元")
        }
        if (order.orderStatus != 11) {
            // A discount line appears only for full payments, and only when discountAmount is
            // above 0; null counts as 0.
            if ((order.discountAmount ?: 0.0) > 0) {
                if (sb.isNotEmpty()) {
                    sb.append("，")
                }
                sb.append("优惠券抵扣${order.discountAmount.format()}元")
            }
        }
        view.findViewById<TextView>(R.id.tvPriceDetail).text = sb.toString()

        // Alipay starts selected to match the initial payType of 0.
        view.findViewById<TextView>(R.id.tvAliPay).isSelected = true

        // A zero or negative amount hides both channel options. The pay button still posts to the
        // backend, and the success handlers then skip the pay SDK.
        if (order.orderStatus != 11) {
            if ((order.paymentPrice ?: 0.0) <= 0) {//已支付0元
                view.findViewById<TextView>(R.id.tvWechatPay).gone()
                view.findViewById<TextView>(R.id.tvAliPay).gone()
            }
        } else {
            if ((order.tailPrice ?: 0.0) <= 0) {//尾款0元
                view.findViewById<TextView>(R.id.tvWechatPay).gone()
                view.findViewById<TextView>(R.id.tvAliPay).gone()
            }
        }
    }

    private fun deliveryTime() {
        // The URL template takes start longitude, start latitude, end longitude and end latitude,
        // in that order.
        val url = String.format(
            HttpConstant.delivery_time,
            order.startLongitude,
            order.startLatitude,
            order.endLongitude,
            order.endLatitude
        )
        OkGo.get<RidePlanBean>(url)
            .tag(this)
            .execute(object : JsonCallback<RidePlanBean>() {
                override fun onSuccess(response: Response<RidePlanBean>) {
                    // The response can arrive after the fragment is detached, and requireActivity
                    // would then throw, so it returns early.
                    if (!isAdded) return
                    if (response.body().errcode == 0) {
                        val data = response.body().data
                        if (data.paths.size > 0) {
                            // Only the first path is used. Merchant orders (type 4) also feed
                            // stockUpTime into the calculation.
                            val deliveryTime = if (order.orderType == 4) {
                                AppMode.calculateMerchantOrderDeliveryTime(
                                    data.paths[0].distance,
                                    order.stockUpTime,
                                    data.paths[0].duration
                                )
                            } else {
                                AppMode.calculateHelperOrderDeliveryTime(
                                    data.paths[0].distance, data.paths[0].duration
                                )
                            }
                            // pay and payTail read helpeTime with !!, so this assignment must
                            // happen before either is called.
                            order.helpeTime = deliveryTime
                            if (order.orderStatus != 11) {
                                pay()
                            } else {//尾款
                                payTail()
                            }
                        } else {
                            Toast.makeText(
                                requireActivity(),
                                "无法规划路线, 请选择地址后重试",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        val msg = response.body().errdetail
                        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    private fun pay() {
        // The progress dialog cannot be cancelled, so the user cannot leave while the payment
        // request is in flight.
        showPD(cancelable = false)
        val userId = MMKV.defaultMMKV().decodeString("userId")
        AppMode.calculateHelperOrderDeliveryTime(0, 0)
        Api.get()
            .post(
                "user/userPaymentRecord/payForOrder",
                mapOf(
                    "helperTime" to order.helpeTime!!,
                    "orderRecordId" to order.id,
                    "userId" to userId,
                    "paymentTypeCode" to payType.toString()
                )
            )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<String>(this, null) {
                // A zero or negative paymentPrice needs no SDK step, so success is reported right
                // away. Otherwise an empty data string is treated as a bad response. A non-empty
                // one goes to Alipay as it is, or is parsed as PayInfo for WeChat.
                override fun onSuccess(data: String?, msg: String?) {
                    if ((order.paymentPrice ?: 0.0) <= 0) {//已支付0元
                        onPaySuccess()
                    } else {
                        if (data.isNullOrEmpty()) {
                            Toast.makeText(requireActivity(), "支付数据返回异常！", Toast.LENGTH_SHORT)
                                .show()
                        } else {
                            if (payType == 0) {
                                // Passing this dialog as the listener sends Alipay success
                                // straight to onPaySuccess.
                                PayUtil.aliPay(context!!, data, this@PayDialog)
                            } else {
                                val bean = Gson().fromJson(data, PayInfo::class.java)
                                // WeChat gives no direct callback here, so its result arrives
                                // through the listeners added in onViewCreated.
                                PayUtil.weChatPay(bean)
                            }
                        }
                    }
                }

                override fun showToast(): Boolean = true

                override fun onError(errorCode: Int, errorMsg: String) {
                    super.onError(errorCode, errorMsg)
                }
            })
    }

    /**
     * Mirrors pay but posts to the tail-payment endpoint and checks tailPrice instead of
     * paymentPrice to decide whether the SDK step is skipped.
     */
    private fun payTail() {
        showPD(cancelable = false)
        val userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get()
            .post(
                "user/userPaymentRecord/payTailMoney",
                mapOf(
                    "helperTime" to order.helpeTime!!,
                    "orderRecordId" to order.id,
                    "userId" to userId,
                    "paymentTypeCode" to payType.toString()
                )
            )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<String>(this, null) {
                override fun onSuccess(data: String?, msg: String?) {
                    if ((order.tailPrice ?: 0.0) <= 0) {//尾款0元
                        onPaySuccess()
                    } else {
                        if (data.isNullOrEmpty()) {
                            Toast.makeText(requireActivity(), "支付数据返回异常！", Toast.LENGTH_SHORT)
                                .show()
                        } else {
                            if (payType == 0) {
                                PayUtil.aliPay(context!!, data, this@PayDialog)
                            } else {
                                val bean = Gson().fromJson(data, PayInfo::class.java)
                                PayUtil.weChatPay(bean)
                            }
                        }
                    }
                }

                override fun showToast(): Boolean = true

                override fun onError(errorCode: Int, errorMsg: String) {
                    super.onError(errorCode, errorMsg)
                }
            })
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // Reports the result before the base class finishes dismissing, so the listener sees 1
        // only after onPaySuccess has run.
        dialogListener?.onClick(payState, "")
        super.onDismiss(dialog)
    }

    override fun onDestroy() {
        // Removes this dialog from PayUtil, cancels any pending route request tagged with it, and
        // then unregisters from the pay service.
        PayUtil.removePayListener(this)
        OkGo.getInstance().cancelTag(this)
        PayUtil.unregisterApp()
        super.onDestroy()
    }


    /**
     * Reached from Alipay, from PayUtil listeners, or directly when nothing is owed.
     * dismissAllowingStateLoss still works if the host's state has already been saved.
     */
    override fun onPaySuccess() {
        payState = 1
        dismissAllowingStateLoss()
    }

}
