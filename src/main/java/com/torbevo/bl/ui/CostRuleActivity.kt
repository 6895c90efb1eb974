/*
 * Shows a pricing-rules screen whose visible sections depend on an int "type" extra and on the
 * order type of a serialized CallOrderBody, then fills the price texts from a system-settings
 * request. onCreate picks which rows to show, opens a dialog and calls getData. getData chooses
 * one coordinate pair, posts it to the settings endpoint, and its success callback writes the
 * distance, weight and helper-deposit texts into the layout.
 */
package com.torbevo.bl.ui

import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.beans.CallOrderBody
import com.torbevo.bl.beans.SystemSetting
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber

class CostRuleActivity : TitleActivity() {
    /**
     * Read on first access and defaults to 0 when the extra is absent; only the value 1 selects
     * the helper layout.
     */
    private val type by lazy {
        intent.getIntExtra("type", 0)
    }
    /**
     * Both onCreate and getData read this, so the extra is first fetched and cast during onCreate.
     */
    private val callOrderBody by lazy {
        intent.getSerializableExtra("data") as CallOrderBody
    }
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cost_rule)
        title = "计价规则"
        // Type 1 hides the mileage row and shows the helper and weight rows; any other type shows
        // mileage and weight and hides helper. The weight row is visible in both branches.
        if (type == 1) {
            findViewById<LinearLayout>(R.id.llMile).gone()
            findViewById<LinearLayout>(R.id.llFindHelper).visible()
            findViewById<LinearLayout>(R.id.weight_price_ll).visible()
        } else {
            findViewById<LinearLayout>(R.id.llMile).visible()
            findViewById<LinearLayout>(R.id.llFindHelper).gone()
            findViewById<LinearLayout>(R.id.weight_price_ll).visible()

        }
        // Runs after the type branch, so order type 4 overrides it even when type is 1, leaving
        // only the mileage row visible.
        if (callOrderBody != null && callOrderBody.orderType == 4) {
            findViewById<LinearLayout>(R.id.llMile).visible()
            findViewById<LinearLayout>(R.id.llFindHelper).gone()
            findViewById<LinearLayout>(R.id.weight_price_ll).gone()
        }
        Log.e("-----------call", callOrderBody.orderType.toString())
        Log.e("-----------call", callOrderBody.startLatitude.toString())
        Log.e("-----------call", callOrderBody.startLongitude.toString())
        // The dialog is shown before the request starts, and the request's subscriber is given
        // this activity.
        showDialog()
        getData()
    }

    private fun getData() {
        // The order's start point wins over the picked location, which wins over the current one
        var latitude = 0.0
        var longitude = 0.0
        // A findlat of 0.0 counts as "no picked location", for example findlat 0.0 uses lat/lng,
        // while findlat 31.2 uses findlat/findlng. Longitude follows the same branch as latitude
        // and is never checked on its own.
        if (MApplication.findlat == 0.0) {
            latitude = MApplication.lat
            longitude = MApplication.lng
        } else {
            latitude = MApplication.findlat
            longitude = MApplication.findlng
        }
        // Replaces both values from either branch above.
        if (callOrderBody != null) {
            latitude = callOrderBody.startLatitude
            longitude = callOrderBody.startLongitude
        }
        Log.e("-----------1call", MApplication.lat.toString())
        Log.e("-----------1call", MApplication.lng.toString())
        Log.e("-----------2call", MApplication.findlat.toString())
        Log.e("-----------2call", MApplication.findlng.toString())
        Log.e("-----------3call", callOrderBody.startLatitude.toString())
        Log.e("-----------3call", callOrderBody.startLongitude.toString())

        // Sends latitude and longitude as doubles in the request map; the response is parsed as
        // SystemSetting.
        Api.get()
                .postDouble("user/tSystemSet/getSystemSet", mapOf("latitude" to latitude, "longitude" to longitude))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<SystemSetting>(this, null) {
                    override fun showToast(): Boolean = true

                    // t may be null, and every field is read through ?., so a null result passes
                    // null into each format() call.
                    override fun onSuccess(t: SystemSetting?, msg: String?) {
                        val tvMilePrice = findViewById<TextView>(R.id.tvMilePrice)
                        // Start distance and base price, then the distance threshold and the
                        // per-kilometre price beyond it.
                        tvMilePrice.text = "起步${t?.startScope.format()}公里以内${t?.basicsPrice.format()}元。超过${t?.surpassPrice.format()}公里，每公里${t?.surpassKilometerPrice.format()}元"
                        val tvWeightPrice = findViewById<TextView>(R.id.tvWeightPrice)
                        tvWeightPrice.text = "${t?.basicsWeight.format()}公斤内免费，超过范围每公斤${t?.weightPrice.format()}元"
                        val tvHelpPrice1 = findViewById<TextView>(R.id.tvHelpPrice1)
                        tvHelpPrice1.text = "找小时工帮手需要支付${t?.hourlyPrice.format()}元订金"
                        val tvHelpPrice2 = findViewById<TextView>(R.id.tvHelpPrice2)
                        tvHelpPrice2.text = "找搬运货物帮手需要支付${t?.hamalPrice.format()}元订金"
                        val tvHelpPrice3 = findViewById<TextView>(R.id.tvHelpPrice3)
                        tvHelpPrice3.text = "找传单派发帮手需要支付${t?.flyerPrice.format()}元订金"
                        val tvHelpPrice4 = findViewById<TextView>(R.id.tvHelpPrice4)
                        tvHelpPrice4.text = "找家政服务帮手需要支付${t?.homemakingPrice.format()}元订金"
                        val tvHelpPrice5 = findViewById<TextView>(R.id.tvHelpPrice5)
                        tvHelpPrice5.text = "找其他类型帮手需要支付${t?.otherPrice.format()}元订金"
                    }

                    // Only delegates to the base subscriber's handling.
                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }
}
