/*
 * Collects a rider applicant's name, phone and area, then posts them as an application. Debounced
 * text watchers on the name and phone fields keep the apply button enabled only while both are
 * non-blank. Tapping the area field fetches the area list and hands it to AddressPickerUtis, which
 * fills both the visible area label and the hidden tvAreaNum. The apply click checks the inputs in
 * a fixed order and then sends tvAreaNum's text as the area id. A successful request closes the
 * screen.
 */
package com.torbevo.bl.ui.user

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.isValidPhone

import com.torbevo.bl.R
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.utils.AddressPickerUtis
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.google.gson.JsonPrimitive

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_rider_join.*

class RiderJoinActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rider_join)
        title = getString(R.string.rider_join)
        // skipInitialValue stops checkState from running when the subscription starts. The 200 ms
        // debounce means the check runs once after typing pauses rather than on every keystroke.
        etNickView.afterTextChangeEvents().skipInitialValue()
            .debounce(200, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe {
                checkState()
            }
        etPhoneView.afterTextChangeEvents().skipInitialValue()
            .debounce(200, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe {
                checkState()
            }
        tvArea.setOnClickListener { getArea() }
        // Checks run as name, area, empty phone, then phone format. The first failure shows its
        // toast and returns, so only one message appears per tap. The area has to be checked here
        // because checkState never looks at it.
        btnApplyView.setOnClickListener {
            val name = etNickView.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, "请填写对您的称呼", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val phone = etPhoneView.text.toString().trim()
            val area = tvArea.text.toString()
            // tvArea still shows the placeholder, so no area has been picked
            if (TextUtils.equals(area, "请选择")) {
                Toast.makeText(this, "请选择区域", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (phone.isEmpty()) {
                Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isValidPhone(phone)) {
                Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The area id comes from tvAreaNum, not from the label text. It therefore reflects
            // whatever the picker last wrote there.
            apply(name, phone, tvAreaNum.text.toString())
        }
        tvDownloadApp.setOnClickListener {
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            val content_url = Uri.parse("https://www.pgyer.com/nsA7")
            intent.data = content_url
            startActivity(intent)
        }
    }

    // The list is requested again on every tap of the area field. A null result shows no picker
    // and leaves the previous selection unchanged.
    private fun getArea() {
        Api.get().get("user/helper/getAreaList")
            .defaultScheduler()
            .subscribe(object : RespSubscriber<ArrayList<AreaBean>>(this, null) {
                override fun onSuccess(res: ArrayList<AreaBean>?, msg: String) {
                    if (res != null)
                        AddressPickerUtis.initAddressOptionPicker(
                            this@RiderJoinActivity,
                            res,
                            activity_rootview,
                            tvArea,
                            tvAreaNum
                        )
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(tag: Int, msg: String) {
                    super.onError(tag, msg)
                }
            })
    }

    private fun apply(name: String, phone: String, area: String) {
        // The dialog is shown before the request is built, so it covers the whole network call.
        this.showDialog()
        Api.get().post("user/helper/add",
            mapOf("contactNumber" to phone, "name" to name, "areaId" to area)
        )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonPrimitive>(this, null) {
                override fun onSuccess(result: JsonPrimitive, id: String) {
                    Toast.makeText(
                        this@RiderJoinActivity,
                        "申请成功，平台会尽快与您联系",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Finishing right after the toast ends the screen, so the same form cannot be
                    // submitted twice.
                    finish()
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(tag: Int, msg: String) {
                    super.onError(tag, msg)
                }
            })
    }


    // Trimming means whitespace-only input counts as empty. For example, a name of "  " with a
    // phone of "138" keeps the button disabled.
    private fun checkState() {
        val hasNick = etNickView.text.toString().trim().isNotEmpty()
        val hasPhone = etPhoneView.text.toString().trim().isNotEmpty()
        btnApplyView.isEnabled = hasNick && hasPhone
    }
}
