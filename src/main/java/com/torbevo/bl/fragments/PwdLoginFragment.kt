/*
 * Password login screen hosted by LoginActivity. Debounced watchers on the phone and password
 * fields enable the next button only when both have text. A click validates the input, then login
 * posts the phone and an MD5 of the password. On success it clears the previous session, stores
 * randomKey and token in MMKV, and only then calls getUserInfo with the returned id. That call
 * stores the user and IM data, registers the user with RongIM, broadcasts the login, and finishes
 * the activity.
 */
package com.torbevo.bl.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import cn.jpush.android.api.JPushInterface
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.isValidPhone
import cn.kt.baselib.utils.md5
import cn.kt.baselib.utils.optString
import cn.velviren.netty.NettyClient
import com.torbevo.bl.R
import com.torbevo.bl.beans.User
import com.torbevo.bl.ext.clearLoginInfo
import com.torbevo.bl.ext.saveUserInfo
import com.torbevo.bl.ext.sendLoginBroadcast
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.user.ForgetPwdActivity
import com.google.gson.JsonObject
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.tencent.mmkv.MMKV
import io.rong.imkit.RongIM
import io.rong.imlib.model.UserInfo
import kotlinx.android.synthetic.main.fragment_pwd_login.*
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.toast
import java.util.concurrent.TimeUnit

class PwdLoginFragment : BaseFragment() {

    override fun contentViewId(): Int {
        return R.layout.fragment_pwd_login
    }

    /**
     * Cast on first use, which is inside getUserInfo's success callback; hosting this fragment in
     * any activity other than LoginActivity throws ClassCastException there.
     */
    private val mActivity by lazy { activity as LoginActivity }

    override fun onFirstVisibleToUser() {
        // Button state is recomputed only after typing pauses for 200 ms, and bind(this) hands the
        // subscription to the fragment.
        etPhoneView.afterTextChangeEvents().skipInitialValue().debounce(200, TimeUnit.MILLISECONDS).defaultScheduler().subscribe {
            it.editable
            checkState()
        }.bind(this)

        etPwdView.afterTextChangeEvents().skipInitialValue().debounce(200, TimeUnit.MILLISECONDS).defaultScheduler().subscribe {
            it.editable
            checkState()
        }.bind(this)

        tvForgetPwdView.setOnClickListener {
            // Opens the forgot-password screen with request code 1.
            startActivityForResult(AnkoInternals.createIntent(requireActivity(), ForgetPwdActivity::class.java, arrayOf()), 1)
        }

        tvNext.setOnClickListener {
            // Checks run in order and the first failure shows a toast and stops, so an empty phone
            // never reaches isValidPhone.
            val phone = etPhoneView.text.toString().trim()
            if (phone.isEmpty()) {
                context?.toast("手机号不能为空")
                return@setOnClickListener
            }

            if (!phone.isValidPhone()) {
                context?.toast("手机号格式不正确")
                return@setOnClickListener
            }

            // Length is checked after trimming: "  abcdef " becomes "abcdef" (6) and passes, while
            // "abc12" (5) is rejected.
            val pwd = etPwdView.text.toString().trim()
            if (pwd.isEmpty()) {
                context?.toast("密码不能为空")
                return@setOnClickListener
            }

            if (pwd.length < 6) {
                context?.toast("请输入至少6位密码")
                return@setOnClickListener
            }
            login(phone, pwd)
        }


    }


    private fun checkState() {
        // Uses the untrimmed text, so spaces alone enable the button even though the click handler
        // then rejects them.
        tvNext.isEnabled = !etPhoneView.text.isNullOrEmpty() && !etPwdView.text.isNullOrEmpty()
    }


    private fun login(phone: String, pwd: String) {
        showDialog()
        // Only the MD5 of the trimmed password is sent, never the plain value.
        val map = mapOf("telephoneNumber" to phone, "password" to pwd.md5())

        Api.get().post("user/loginByPwd", map).defaultScheduler().subscribe(object : RespSubscriber<JsonObject>(this, null) {
            override fun onSuccess(bean: JsonObject?, msg: String?) {
                // A null body leaves the old session untouched and does not continue to
                // getUserInfo.
                bean?.let {
                    clearLoginInfo()
                    // Failures while stopping the Netty service or deleting the JPush alias are
                    // ignored so that login still proceeds.
                    try {
                        NettyClient.getInstance().stopWebService()
                        JPushInterface.deleteAlias(context, 1)
                    } catch (e: Exception) {

                    }

                    // Missing fields come back from optString rather than throwing.
                    val userId = it.optString("id")
                    val randomKey = it.optString("randomKey")
                    val token = it.optString("token")
                    MMKV.defaultMMKV().encode("randomKey", randomKey)
                    MMKV.defaultMMKV().encode("token", token)
                    getUserInfo(userId)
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


    private fun getUserInfo(userId: String) {

        showDialog(showText = false)

        val map = mapOf("userId" to userId)

        Api.get().post("user/getById", map).defaultScheduler().subscribe(object : RespSubscriber<User>(this, null) {
            override fun onSuccess(bean: User?, msg: String?) {
                // Nothing is saved and the activity stays open if the user body is null.
                if (bean == null) return
                requireActivity().toast("登录成功")
                MMKV.defaultMMKV().encode("userId", userId)
                MMKV.defaultMMKV().encode("imToken", bean?.IMToken)
                // RongIM gets an empty name when alias is null.
                RongIM.getInstance().currentUserInfo = UserInfo(bean.id, bean.alias ?: "", Uri.parse(bean.headPic))
                context.sendLoginBroadcast()
                saveUserInfo(bean)
                // A new launch opens MainActivity; otherwise the caller receives RESULT_OK. Either
                // way the login activity then finishes.
                if (mActivity.isNew) {
                    startActivity(Intent(mActivity, MainActivity::class.java))
                } else {
                    mActivity?.setResult(Activity.RESULT_OK)
                }
                mActivity?.finish()
            }

            override fun showToast(): Boolean {
                return true
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })

    }
}
