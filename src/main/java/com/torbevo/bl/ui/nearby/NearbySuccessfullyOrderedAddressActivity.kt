/*
 * Collects a name, phone number and address for a reward tied to a coupon id from the launching
 * intent, shows the prize image from the intent's URL, and posts the details to the
 * lottery-address endpoint. A successful response shows a centered popup over the submit button
 * and dims the window behind it. Any popup menu click, the back arrow and the back key all lead to
 * MainActivity and finish this screen. Every request is tagged with the activity so onDestroy can
 * cancel whatever is still in flight.
 */
package com.torbevo.bl.ui.nearby

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.utils.isValidPhone

import com.torbevo.bl.R
import com.torbevo.bl.base.BaseBackActivity
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.BaseBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.widget.NearbySuccessPopupWindow
import com.torbevo.bl.utils.ImgLoadUtil
import com.torbevo.bl.utils.OtherTool
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV

import org.json.JSONObject

class NearbySuccessfullyOrderedAddressActivity : BaseBackActivity(), View.OnClickListener {

    /**
     * Read once from the default MMKV store on first access; if no id was ever stored it is null
     * and goes out as a null parameter.
     */
    private val userId: String? by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    /**
     * Built on first use with mActivity, and the same instance is reused for every later show and
     * listener call.
     */
    private val popupWindow: NearbySuccessPopupWindow by lazy {
        NearbySuccessPopupWindow(mActivity)
    }

    private val url: String? by lazy {
        intent.getStringExtra("URL")
    }

    /**
     * Null when the launching intent has no such extra; it is sent to the server unchanged, null
     * included.
     */
    private val couponId: String? by lazy {
        intent.getStringExtra("COUPON_ID")
    }

    override fun initLayout() = R.layout.nearby_success_fully_order_address_activity

    override fun initTitle() = "免费领取奖励"

    /**
     * Only the submit button is wired here; the back arrow gets its listener in onCreate.
     */
    override fun initView() {
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The back arrow opens MainActivity without any flags and finishes this screen.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            Intent().run {
                setClass(mContext, MainActivity::class.java)
                startActivity(this)
                finish()
            }
        }
    }


    override fun init() {
        // The listener ignores the byte it receives, so every menu choice leads to the same
        // MainActivity navigation.
        popupWindow.setOnMenuClickListener(object : NearbySuccessPopupWindow.OnMenuClickListener {
            override fun click(type: Byte) {
                Intent().run {
                    setClass(mContext, MainActivity::class.java)
                    startActivity(this)
                    finish()
                }
            }
        })
        ImgLoadUtil.getInstance().display(mContext, findViewById<ImageView>(R.id.iv_present), url)
    }

    /**
     * super runs first and closes this screen. MainActivity is then started with
     * FLAG_ACTIVITY_CLEAR_TOP, which brings a running instance to the front and removes the
     * activities above it.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Intent().run {
            setClass(mContext, MainActivity::class.java)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(this)
            finish()
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_submit -> lotteryAddressApi()
        }
    }

    /**
     * Checks run in a fixed order: name, then whether the phone is empty, then its format, then
     * the address. The first failure shows a toast and returns before any request is made. The
     * trimmed values are the ones sent.
     */
    private fun lotteryAddressApi() {
        val name = findViewById<EditText>(R.id.et_name).text.toString().trim()
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show()
            return
        }

        val phone = findViewById<EditText>(R.id.et_mobile).text.toString().trim()
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入电话", Toast.LENGTH_SHORT).show()
            return
        } else if (!isValidPhone(phone)) {
            Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show()
            return
        }

        val address = findViewById<EditText>(R.id.et_address).text.toString().trim()
        if (TextUtils.isEmpty(address)) {
            Toast.makeText(this, "请输入地址", Toast.LENGTH_SHORT).show()
            return
        }
        // tag(this) links the request to this activity so the cancelTag call in onDestroy can stop
        // it.
        OkGo.post<BaseBean>(HttpConstant.LOTTERY_ADDRESS).tag(this)
                .params("address", address)
                .params("couponId", couponId)
                .params("name", name)
                .params("phone", phone)
                .execute(object : JsonCallback<BaseBean>() {
                    override fun onSuccess(response: Response<BaseBean>?) {
                        // Only a body flagged as successful shows the popup; a false flag shows
                        // nothing in this method.
                        if (response!!.body().isSuccess) {
                            // Passes the same byte that the non-zero branch of getOneMoreTimeApi
                            // uses.
                            popupWindow.setAgainVisible(0x80.toByte())
                            popupWindow.showAtLocation(
                                findViewById<TextView>(R.id.tv_submit),
                                Gravity.CENTER,
                                0, 0
                            )
                            // Dims the window to half alpha under the popup; nothing in this class
                            // restores it.
                            OtherTool.setBackgroundAlpha(0.5f, mActivity)
                        }
                    }
                })

    }

    // 再来一次获取抽奖机会
    private fun getOneMoreTimeApi() {
        OkGo.post<String>(HttpConstant.LOTTERY_ONE_MORE_TIME).tag(this)
                .params("userId", userId)
                .execute(object : StringCallback() {
                    override fun onSuccess(response: Response<String>?) {
                        // The raw string body is parsed by hand; org.json throws if the body is
                        // not valid JSON or "code" is missing or not an integer.
                        val json = JSONObject(response!!.body())
                        val code = json.getInt("code")
                        // A code of 0 selects 0x7F and any other code selects 0x80; the popup is
                        // shown in both cases.
                        if (code == 0) {
                            popupWindow.setAgainVisible(0x7F.toByte())
                        } else {
                            popupWindow.setAgainVisible(0x80.toByte())
                        }
                        popupWindow.showAtLocation(
                            findViewById<TextView>(R.id.tv_submit),
                            Gravity.CENTER,
                            0, 0
                        )
                        OtherTool.setBackgroundAlpha(0.5f, mActivity)
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        OkGo.getInstance().cancelTag(this)
    }


}
