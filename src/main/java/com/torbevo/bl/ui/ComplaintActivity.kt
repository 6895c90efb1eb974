/*
 * Collects a complaint reason from radio group rg plus optional text and posts it to
 * user/complaintRecord/add with the user, helper and order record ids, then finishes with
 * RESULT_OK on success.
 */
package com.torbevo.bl.ui

import android.os.Bundle
import android.widget.RadioButton
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler

import com.torbevo.bl.R
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.google.gson.JsonPrimitive
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_complaint.*

class ComplaintActivity : TitleActivity() {
    private val helperId by lazy { intent.getStringExtra("helperId") }
    // Sent as orderRecordId; both extras are read lazily on submit, and a missing one leaves a
    // null value in the request map.
    private val id by lazy { intent.getStringExtra("id") }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint)
        setTitle("我要投诉")

        tv_submit.setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        val checkedRadioButtonId = rg.checkedRadioButtonId
        if (checkedRadioButtonId == -1) {
            Toast.makeText(this, "请选择投诉原因", Toast.LENGTH_SHORT).show()
            return
        }
        val content = et_content.text.toString().trim()
        // A description is required only when rb8 is the chosen reason; for other reasons it is
        // optional and left out when blank.
        if (rb8.isChecked && content.isEmpty()) {
            Toast.makeText(this, "请输入具体描述", Toast.LENGTH_SHORT).show()
            return
        }
        val userId = MMKV.defaultMMKV().decodeString("userId")

        val value = rg.findViewById<RadioButton>(checkedRadioButtonId).text.toString()

        // complaintType is the label's position in this array; for example, the third label gives
        // "2", and a label not in the array gives "-1".
        val indexOf = arrayOf("帮手未按时送达", "帮手未送达", "物品损坏", "其它").indexOf(value)
        val params = mutableMapOf("userId" to userId, "helperId" to helperId, "orderRecordId" to id)
        if (content.isNotEmpty()) params.put("complaintContent", content)
        if (value.isNotEmpty()) params.put("complaintType", indexOf.toString())
        showDialog()
        Api.get().post("user/complaintRecord/add", params).defaultScheduler().subscribe(object : RespSubscriber<JsonPrimitive>(this) {

            override fun onSuccess(data: JsonPrimitive?, code: String?) {
                Toast.makeText(this@ComplaintActivity, "投诉成功", Toast.LENGTH_SHORT).show()
                // RESULT_OK tells the caller that the complaint was recorded.
                setResult(RESULT_OK)
                finish()
            }

            override fun showToast(): Boolean {
                return true
            }

            override fun onError(errorCode: Int, msg: String) {
                super.onError(errorCode, msg)
            }
        })
    }
}
