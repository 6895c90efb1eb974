/*
 * Lets the user pay for a membership whose name, price and type come from the launching intent,
 * choosing Alipay or WeChat. Submitting posts the type, the payment code and the user id stored in
 * MMKV to the server. The returned string goes to PayUtil as-is for Alipay, or is parsed as
 * PayInfo JSON for WeChat. The activity registers as a PayListener in onCreate and removes itself
 * in onDestroy; on success it writes userIsVip, returns RESULT_OK and finishes.
 */
package com.torbevo.bl.ui.user

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.defaultScheduler
import com.torbevo.bl.R
import com.torbevo.bl.beans.PayInfo
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.utils.PayListener
import com.torbevo.bl.utils.PayUtil
import com.google.gson.Gson
import com.google.gson.JsonPrimitive
import com.tencent.mmkv.MMKV

class OpenVipActivity : TitleActivity(), PayListener {

  private val userId by lazy {
    MMKV.defaultMMKV().decodeString("userId")
  }

  /**
   * Also sent to the server as paymentTypeCode, so the 0 and 1 values are part of the request.
   */
  private var payType = -1//0支付宝，1微信

  private val vipName by lazy {
    intent.getStringExtra("VIP_NAME")
  }
  private val vipPrice by lazy {
    intent.getStringExtra("VIP_PRICE")
  }
  private val vipType by lazy {
    // Falls back to 6 when the intent carries no VIP_TYPE.
    intent.getIntExtra("VIP_TYPE", 6)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_open_vip)
    setTitle("开通会员")
    PayUtil.initWeChatPay(this, "WECHAT_APP_ID")
    PayUtil.addPayListener(this)
    findViewById<TextView>(R.id.tvAliPay).setOnClickListener {
      payType = 0
      findViewById<TextView>(R.id.tvAliPay).isSelected = true
      findViewById<TextView>(R.id.tvWechatPay).isSelected = false
    }
    findViewById<TextView>(R.id.tvWechatPay).setOnClickListener {
      payType = 1
      findViewById<TextView>(R.id.tvAliPay).isSelected = false
      findViewById<TextView>(R.id.tvWechatPay).isSelected = true
    }
    findViewById<TextView>(R.id.tvSubmit).setOnClickListener {
      if (payType == -1) {
        Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show()
        return@setOnClickListener
      }
      submit()
    }
    // The span covers the first 5 characters, which is the bold title line before the line break.
    findViewById<TextView>(R.id.tvAliPay).text =
      SpanBuilder("支付宝支付\n使用支付宝安全支付")
        .size(0, 5, 14)
        .color(this, 0, 5, R.color.color_33)
        .build()
    // The title here is 4 characters long, so the span ends at 4 instead of 5.
    findViewById<TextView>(R.id.tvWechatPay).text =
      SpanBuilder("微信支付\n使用微信安全支付")
        .size(0, 4, 14)
        .color(this, 0, 4, R.color.color_33)
        .build()
    setPriceUI(vipPrice)
    findViewById<TextView>(R.id.tvAliPay).isSelected = true
    findViewById<TextView>(R.id.tvWechatPay).isSelected = false
    payType = 0
  }

  private fun setPriceUI(price: String) {
    // For price "30" the text is 10 characters: indices 0–4 get size 14, style covers indices 5–7
    // ("¥30"), and the last two ("/月") get size 14.
    val priceText = "尊享会员：¥$price/月"
    findViewById<TextView>(R.id.tvVipPrice).text = SpanBuilder(priceText)
      .size(0, 5, 14)
      .style(5, priceText.length - 2)
      .size(priceText.length - 2, priceText.length, 14)
      .build()
    findViewById<TextView>(R.id.tv1).text = vipName
  }

  private fun submit() {
    val params = mapOf(
      "vipType" to vipType.toString(),
      "paymentTypeCode" to payType.toString(),
      "userId" to userId
    )
    Api.get().post("user/userPaymentRecord/payForMember", params)
      .defaultScheduler()
      .subscribe(object : RespSubscriber<JsonPrimitive?>(this, null) {
        override fun showToast(): Boolean = true

        override fun onSuccess(data: JsonPrimitive?, message: String?) {
          // payType is read when the response arrives, so a switch made after submitting decides
          // which SDK runs.
          if (data?.isString == true && !data.asString.isNullOrEmpty()) {
            if (payType == 0) {
              PayUtil.aliPay(this@OpenVipActivity, data.asString)
            } else {
              val payInfo = Gson().fromJson(data.asString, PayInfo::class.java)
              PayUtil.weChatPay(payInfo)
            }
          } else {
            Toast.makeText(this@OpenVipActivity, "支付数据返回异常！", Toast.LENGTH_SHORT).show()
          }
        }
      })
  }

  override fun onPaySuccess() {
    MMKV.defaultMMKV().encode("userIsVip", "0")
    setResult(Activity.RESULT_OK)
    finish()
  }

  override fun onDestroy() {
    PayUtil.removePayListener(this)
    PayUtil.unregisterApp()
    super.onDestroy()
  }
}
