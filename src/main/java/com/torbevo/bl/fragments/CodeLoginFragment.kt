/*
 * Runs the phone-number step of SMS-code login. Typing toggles the clear button and the send
 * button's enabled state, and the agreement toggle gates sending. A valid send click posts the SMS
 * request, then opens ValidCodeActivity for a result. onActivityResult then either starts
 * MainActivity or returns RESULT_OK, and finishes the host. All wiring happens in
 * onFirstVisibleToUser.
 */
package com.torbevo.bl.fragments

import android.app.Activity
import android.content.Intent
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.isValidPhone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.user.ValidCodeActivity
import com.google.gson.JsonPrimitive
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import kotlinx.android.synthetic.main.fragment_code_login.*
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.toast
import java.util.concurrent.TimeUnit

class CodeLoginFragment : BaseFragment() {
    /**
     * The cast runs lazily on first use, so a host other than LoginActivity throws
     * ClassCastException only when onActivityResult reads it.
     */
    private val mActivity: LoginActivity by lazy { activity as LoginActivity }
    override fun onFirstVisibleToUser() {
        // skipInitialValue ignores the event emitted on subscription. The 200 ms debounce means
        // the clear button and send state update only after typing pauses.
        etPhoneView.afterTextChangeEvents().skipInitialValue().debounce(200 , TimeUnit.MILLISECONDS)
                .defaultScheduler().subscribe {
                    if (it.editable.isNullOrEmpty()) {
                        tvClear.gone()
                    } else {
                        tvClear.visible()
                    }
                    checkState()
                }.bind(this)
        tvClear.setOnClickListener {
            etPhoneView.text.clear()
        }
        tvAgreement.setOnClickListener {
            // The view's selected state serves as the agreement checkbox, and both checkState and
            // the send click read it.
            it.isSelected = !it.isSelected
            checkState()
        }
        tvAgreement1.setOnClickListener {
            val url = String.format(Api.HTML_URL , "4")
            startActivity<WebViewActivity>("url" to url , "title" to "用户协议")
        }
        tvAgreement2.setOnClickListener {
            val url = String.format(Api.HTML_URL , "0")
            startActivity<WebViewActivity>("url" to url ,"title" to "用户协议与隐私政策")
        }
        // The checks run in order: empty, phone format, then agreement. Each failure shows one
        // toast and stops, so only a number that passes all three reaches sendSms.
        tvSendCodeView.setOnClickListener {
            val number = etPhoneView.text.toString().trim()
            if (number.isEmpty()) {
                context?.toast("手机号不能为空")
                return@setOnClickListener
            } else if (!number.isValidPhone()) {
                context?.toast("手机号格式不正确")
                return@setOnClickListener
            } else if (!tvAgreement.isSelected) {
                requireActivity().toast("请确认已阅读并同意《示例应用用户协议》和《隐私政策》")
                return@setOnClickListener
            }
            sendSms(number)
        }
    }

    private fun checkState() {
        val number = etPhoneView.text.toString().trim()
        // Format is not checked here, so any non-empty text plus agreement enables the button.
        // Format validation is left to the click handler's isValidPhone check.
        tvSendCodeView.isEnabled = (number.isNotEmpty() && tvAgreement.isSelected)
    }

    private fun sendSms(phone: String) {
        showDialog()
        Api.get().post("user/sendSmsForLogin" , mapOf("telephoneNumber" to phone)).defaultScheduler()
                .subscribe(object : RespSubscriber<Any?>(this , JsonPrimitive::class.java) {
                    override fun onSuccess(resp: Any? , msg: String?) {
                        val respJson = resp as JsonPrimitive?
                        requireActivity().toast("发送成功")
                        // Request code 0 is the one that onActivityResult matches to complete
                        // login.
                        startActivityForResult<ValidCodeActivity>(0 , "phone" to phone)
                    }

                    override fun showToast(): Boolean = true

                    override fun onError(code: Int , msg: String) {
                        super.onError(code , msg)
                    }
                })

    }

    override fun onActivityResult(requestCode: Int , resultCode: Int , data: Intent?) {
        super.onActivityResult(requestCode , resultCode , data)
        // Only a RESULT_OK from request 0 counts. Any other result leaves the login screen open.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            // isNew picks the exit: a new flow starts MainActivity, otherwise the caller receives
            // RESULT_OK. Both paths finish the host.
            if (mActivity.isNew) {
                startActivity(Intent(mActivity , MainActivity::class.java))
            } else {
                mActivity.setResult(Activity.RESULT_OK)
            }
            mActivity.finish()
        }
    }

    override fun contentViewId(): Int = R.layout.fragment_code_login
}
