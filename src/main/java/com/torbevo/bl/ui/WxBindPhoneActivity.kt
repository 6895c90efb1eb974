/*
 * Collects a phone number, checks it and sends it to the SMS endpoint, then opens
 * ValidCodeActivity with the phone, type 2 and the incoming wxCode extra. The send button follows
 * the phone field, and sending also needs the agreement toggle to be selected. When the launched
 * screen comes back with RESULT_OK, this screen passes that result and its data on to its own
 * caller and finishes.
 */
package com.torbevo.bl.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.isValidPhone
import com.torbevo.bl.R
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.user.ValidCodeActivity
import com.google.gson.JsonPrimitive
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_wx_bind_phone.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class WxBindPhoneActivity : TitleActivity() {
    /**
     * Read lazily from the launching intent on first use and passed on unchanged. It can be null
     * if the extra was never set.
     */
    private val wxCode by lazy { intent.getStringExtra("wxCode") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wx_bind_phone)
        // skipInitialValue ignores the emission made on subscribe, so the button keeps its layout
        // state until the first edit. The debounce collapses quick typing, so edits within 200 ms
        // give a single update.
        etPhoneView.afterTextChangeEvents().skipInitialValue()
                .debounce(200, TimeUnit.MILLISECONDS)
                .defaultScheduler()
                .subscribe {
                    tvSendCodeView.isEnabled = !(it.editable.isNullOrEmpty())
                }.bind(this)

        tvSendCodeView.setOnClickListener {
            val phoneStr = etPhoneView.text.toString().trim()
            // The checks run in order: empty, then format, then agreement, and only the first
            // failure is shown. The text is trimmed first, so whitespace alone counts as empty.
            if (phoneStr.isNullOrEmpty()) {
                this@WxBindPhoneActivity.toast("手机号不能为空")
            } else if (!isValidPhone(phoneStr)) {
                this@WxBindPhoneActivity.toast("手机号格式不正确")
            } else if (!tvAgreement.isSelected) {
                this@WxBindPhoneActivity.toast("请确认已阅读并同意用户协议")
            } else {
                sendSms(phoneStr)
            }
        }
        tvAgreement.setOnClickListener {
            // The selected state stands in for a checkbox and is read by the send handler.
            it.isSelected = !it.isSelected
        }
    }

    private fun sendSms(phone: String) {
        showDialog()
        Api.get().post("user/sendSmsForLogin",
                mapOf("telephoneNumber" to phone))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonPrimitive>(this) {
                    override fun onSuccess(data: JsonPrimitive?, msg: String?) {
                        toast("发送成功")
                        // Request code 0 is not checked in onActivityResult, so any RESULT_OK
                        // reply closes this screen.
                        startActivityForResult<ValidCodeActivity>(0,
                                // Pair 存一个key-value
                                "phone" to phone,
                                "type" to 2,
                                "wxCode" to wxCode)

                    }

                    override fun showToast(): Boolean = true

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result leaves this screen open, so the user can send again.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }
}
