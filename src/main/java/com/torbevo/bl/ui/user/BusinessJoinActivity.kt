/*
 * Collects a merchant application (contact name, phone, shop name and area) and posts it to
 * "user/merchant/add". Edits to the name and phone fields feed debounced streams that enable the
 * apply button only while both are non-blank. Tapping the area field fetches the area list and
 * hands it to AddressPickerUtis together with tvArea and tvAreaNum. The submit handler later reads
 * both of those views back. Submitting validates the fields one by one and stops at the first
 * failure with a toast.
 */
package com.torbevo.bl.ui.user

import android.os.Bundle
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.isValidPhone
import com.torbevo.bl.R
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.utils.AddressPickerUtis
import com.bigkoo.pickerview.view.OptionsPickerView
import com.google.gson.JsonPrimitive
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import java.util.concurrent.TimeUnit

class BusinessJoinActivity : TitleActivity() {
    private var mAddressPickerView: OptionsPickerView<*>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_join)
        setTitle(getString(R.string.business_join))

        // skipInitialValue stops a check on subscription, and the 200 ms debounce collapses a
        // burst of typing into one checkState after the last edit.
        findViewById<EditText>(R.id.etNickView).run {
            afterTextChangeEvents()
                    .skipInitialValue()
                    .debounce(200, TimeUnit.MILLISECONDS)
                    .defaultScheduler()
                    .subscribe {
                        val editable = it.editable
                        checkState()
                    }
        }

        // This uses the same pipeline as the name field, so either field changing re-evaluates
        // both.
        findViewById<EditText>(R.id.etPhoneView).run {
            afterTextChangeEvents()
                    .skipInitialValue()
                    .debounce(200, TimeUnit.MILLISECONDS)
                    .defaultScheduler()
                    .subscribe {
                        val editable = it.editable
                        checkState()
                    }
        }

        // Each tap requests the area list from the server again; nothing is cached between taps.
        findViewById<TextView>(R.id.tvArea).setOnClickListener {
            getArea()
        }

        findViewById<TextView>(R.id.btnApplyView).setOnClickListener {
            // Checks run in this order: name, shop name, area, empty phone, phone format. With
            // both the name and shop name empty, only the name toast appears.
            val name: String = findViewById<EditText>(R.id.etNickView).text.toString().trim()
            if (name.isEmpty()) {
                val toast = Toast.makeText(this, "请填写对您的称呼", Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }
            val phone: String = findViewById<EditText>(R.id.etPhoneView).text.toString().trim()
            val shopName: String = findViewById<EditText>(R.id.etShopName).text.toString().trim()
            if (shopName.isEmpty()) {
                val toast = Toast.makeText(this, "请填写店铺名称", Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }
            // The area counts as unselected only while tvArea still holds the exact placeholder
            // "请选择". Any other text passes, so this relies on the picker replacing it.
            if (findViewById<TextView>(R.id.tvArea).text.toString() == "请选择") {
                val toast = Toast.makeText(this, "请选择区域", Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }
            if (phone.isEmpty()) {
                val toast = Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }
            if (!phone.isValidPhone()) {
                val toast = Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }
            // The text of tvAreaNum, the view given to AddressPickerUtis with tvArea, is sent as
            // areaId without conversion.
            val areaNum: String = findViewById<TextView>(R.id.tvAreaNum).text.toString()
            apply(name, phone, areaNum, shopName)
        }
    }

    private fun getArea() {
        Api.get().get("user/helper/getAreaList").defaultScheduler().subscribe(
                object : RespSubscriber<ArrayList<AreaBean>>(this) {
                    override fun onSuccess(it: ArrayList<AreaBean>?, msg: String?) {
                        // A null list shows no picker and no message.
                        it?.let {

                            AddressPickerUtis.initAddressOptionPicker(
                                    this@BusinessJoinActivity,
                                    it,
                                    findViewById<RelativeLayout>(R.id.rootview),
                                    findViewById<TextView>(R.id.tvArea),
                                    findViewById<TextView>(R.id.tvAreaNum))
                        }
                    }

                    override fun showToast() = true
                    override fun onError(errCode: Int, msg:String) {
                        super.onError(errCode, msg)
                    }
                }
        )
    }


    private fun apply(name: String, phone: String, areaNum: String, shopName: String) {
        showDialog()
        // The field names are remapped for the request: the contact name goes as "leader", the
        // shop name as "name" and areaNum as "areaId".
        Api.get().post("user/merchant/add", mapOf("phone" to phone, "leader" to name, "areaId" to areaNum, "name" to shopName)).defaultScheduler().subscribe(
                object : RespSubscriber<JsonPrimitive>(this) {
                    override fun onSuccess(t: JsonPrimitive?, msg: String?) {
                        val toast = Toast.makeText(this@BusinessJoinActivity, "申请成功，平台会尽快与您联系", Toast.LENGTH_SHORT)
                        toast.show()
                        // The activity closes without setting a result, unlike the unbind screen.
                        finish()
                    }

                    override fun showToast() = true
                    override fun onError(errCode: Int, msg:String) {
                        super.onError(errCode, msg)
                    }
                }
        )
    }

    /**
     * Only the nickname and phone decide the button state, after trimming. A nickname of only
     * spaces trims to empty and disables the button. The shop name and area are checked only when
     * the button is tapped.
     */
    private fun checkState() {
        val enable = findViewById<EditText>(R.id.etNickView).text.trim().isNotEmpty() && findViewById<EditText>(R.id.etPhoneView).text.trim().isNotEmpty()
        findViewById<TextView>(R.id.btnApplyView).let {
            it.isEnabled = enable
        }
    }

}
