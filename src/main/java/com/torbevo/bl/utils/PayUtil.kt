/*
 * Wraps the WeChat open SDK and the Alipay SDK in one shared singleton for starting payments and
 * WeChat login. initWeChatPay must run first, because it stores the IWXAPI that
 * checkSupportWeChat, weChatPay, wxAuth and unregisterApp all read. Until then those calls quietly
 * do nothing or return false. The aliPay overloads run the Alipay payment through Rx schedulers
 * and turn its result status into a toast. They call the registered PayListeners only on success.
 */
package com.torbevo.bl.utils

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.widget.Toast

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log

import com.alipay.sdk.app.PayTask
import com.torbevo.bl.beans.PayInfo
import com.torbevo.bl.beans.PayResult
import com.torbevo.bl.net.HttpSubscriber
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.Flowable

import java.security.SecureRandom

object PayUtil {
    var iwxapi: IWXAPI? = null
    val SDK_PAY_FLAG = 1
    val payListeners = ArrayList<PayListener?>()
    val wxRespListeners = ArrayList<WXRespListener?>()
    /**
     * Replaces any stored instance without unregistering it, and returns the same object the later
     * calls use.
     */
    fun initWeChatPay(context: Context, appId: String): IWXAPI {
        iwxapi = WXAPIFactory.createWXAPI(context, null)
        iwxapi!!.registerApp(appId)
        return iwxapi!!
    }

    /**
     * Afterwards iwxapi is null, so the WeChat calls behave as if uninitialised until
     * initWeChatPay runs again.
     */
    fun unregisterApp() {
        if (iwxapi != null) {
            iwxapi!!.unregisterApp()
            iwxapi!!.detach()
            iwxapi = null
        }
    }

    fun checkSupportWeChat(context: Context): Boolean {
        // A missing instance is turned into an exception that the catch logs, so the caller gets
        // false both when the SDK is uninitialised and when it fails.
        try {
            // minimum WeChat API level that supports payment
            if (iwxapi != null) return iwxapi!!.wxAppSupportAPI >= 570425345 else throw Exception(
                "please init first"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Copies the server-prepared order fields one to one into a PayReq; without initialisation it
     * only prints a stack trace and sends nothing.
     */
    fun weChatPay(payInfo: PayInfo) {
        try {
            if (iwxapi != null) {
                val req = PayReq()
                req.appId = payInfo.appId
                req.partnerId = payInfo.partnerId
                req.prepayId = payInfo.prepayId
                req.nonceStr = payInfo.nonceStr
                req.timeStamp = payInfo.timeStamp
                req.packageValue = payInfo.packageString
                req.sign = payInfo.sign
                log(this@PayUtil, req.timeStamp)
                iwxapi!!.sendReq(req)
            } else {
                throw Exception("please init first")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun wxAuth(){
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // The state is "bl" followed by a random number from 0 to 999999, for example "bl42815".
        req.state = "bl" + (SecureRandom().nextInt(1000000)).toString()
        // The ?. call skips sending when no instance is stored, with no error or feedback.
        iwxapi?.sendReq(req)
    }

    fun aliPay(context: Activity, payInfo: String) {
        // Any Activity that is not a BaseActivity returns at once without starting a payment.
        if (context !is BaseActivity)
            return
        Flowable.just(payInfo)
            .ioScheduler()
            .flatMap {
                // The blocking payV2 call is made after ioScheduler(), and its result map comes
                // through defaultScheduler() before onNext runs.
                Flowable.just(PayTask(context).payV2(payInfo, true))
            }
            .defaultScheduler()
            .subscribe(object : HttpSubscriber<Map<String?, String?>>(context) {
                override fun onNext(t: Map<String?, String?>) {
                    val payResult = PayResult(t)
                    val resultStatus = payResult.resultStatus
                    // Only status "9000" reaches the pay listeners; "8000", "6001" and any other
                    // value, including null, only show a toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show()
                        // Iterating over a copy lets a listener remove itself in onPaySuccess
                        // without a ConcurrentModificationException.
                        val temList = ArrayList(payListeners)
                        for (listener in temList) {
                            listener?.onPaySuccess()
                        }
                    } else {
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT).show()
                        } else {
                            if (TextUtils.equals(resultStatus, "6001")) {
                                Toast.makeText(context, "支付取消", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            })

    }

    /**
     * Uses the same flow and status handling as the overload above, but subscribes with a
     * RequestHelper and casts the Context to Activity for PayTask.
     */
    fun aliPay(context: Context, payInfo: String,requestHelper:RequestHelper) {
        Flowable.just(payInfo)
            .ioScheduler()
            .flatMap {
                Flowable.just(PayTask(context as Activity).payV2(payInfo, true))
            }
            .defaultScheduler()
            .subscribe(object : HttpSubscriber<Map<String?, String?>>(requestHelper) {
                override fun onNext(t: Map<String?, String?>) {
                    val payResult = PayResult(t)
                    val resultStatus = payResult.resultStatus
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show()
                        val temList = ArrayList(payListeners)
                        for (listener in temList) {
                            listener?.onPaySuccess()
                        }
                    } else {
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT).show()
                        } else {
                            if (TextUtils.equals(resultStatus, "6001")) {
                                Toast.makeText(context, "支付取消", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            })
    }

    /**
     * Null and duplicates are kept, so a listener added twice is called twice per success; null
     * entries are skipped when notifying.
     */
    fun addPayListener(listener: PayListener?) {
        payListeners.add(listener)
    }

    /**
     * remove drops only the first matching entry.
     */
    fun removePayListener(listener: PayListener?) {
        payListeners.remove(listener)
    }

    /**
     * Like payListeners, this list keeps null and duplicates.
     */
    fun addWXRespListener(listener:WXRespListener?){
        wxRespListeners.add(listener)
    }

    fun removeWXRespListener(listener: WXRespListener?){
        wxRespListeners.remove(listener)
    }
}
