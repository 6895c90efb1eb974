/*
 * Tracks an order's helper on an AMap map. onCreate sets up the map and the call and chat buttons,
 * takes the order from the intent, registers with the application as a message listener and starts
 * a handler loop. Each tick of that loop sends a location request over NettyClient and schedules
 * the next tick 30 seconds later. Replies reach onMessage, which pans the camera and redraws one
 * marker with distance and arrival-time text. onDestroy stops the loop and unregisters the
 * listener.
 */
package com.torbevo.bl.ui

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.format
import cn.velviren.netty.NettyClient
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.torbevo.bl.R
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.beans.Order
import com.torbevo.bl.utils.MessageListener
import com.tencent.mmkv.MMKV
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import kotlinx.android.synthetic.main.activity_helper_location.*
import org.json.JSONObject

class HelperLocationActivity : TitleActivity(), Handler.Callback, MessageListener {
    private val aMap: AMap by lazy { mapView.map }

    private val handler: Handler by lazy { Handler(this) }

    /**
     * Read lazily from MMKV on the first chat tap, not at startup.
     */
    internal val imToken: String by lazy { MMKV.defaultMMKV().decodeString("imToken") }

    /**
     * Starts as an empty Order and is replaced only when the intent carries an "order" extra;
     * getData and drawDriver read it each time they run.
     */
    var order: Order = Order()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_helper_location)
        // The map view gets each lifecycle callback forwarded here and in the overrides below, and
        // aMap is first resolved from it just after this call.
        mapView.onCreate(savedInstanceState)

        setTitle("帮手位置")

        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.isZoomInByScreenCenter = true
        aMap.uiSettings.setGestureScaleByMapCenter(true);


        // Centres on the position stored in MApplication at zoom 15 until the first helper update
        // arrives.
        val latLng = LatLng(MApplication.lat, MApplication.lng)
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))


        tvRiderInfo1.setOnClickListener {
            if (order.contactNumber.isNullOrEmpty()) {
                Toast.makeText(this@HelperLocationActivity, "已不能联系帮手", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            callPhone(this, order.contactNumber)
        }

        iv_riderChat.setOnClickListener {
            // Connects on every tap, and only onSuccess opens the private chat with
            // order.helperId; the other callbacks do nothing.
            RongIM.connect(imToken, object : RongIMClient.ConnectCallbackEx() {
                override fun onSuccess(p0: String?) {
                    RongIM.getInstance().startConversation(
                            this@HelperLocationActivity,
                            Conversation.ConversationType.PRIVATE,
                            order.helperId,
                            order.helperName)
                }

                override fun OnDatabaseOpened(p0: RongIMClient.DatabaseOpenStatus?) {
                }

                override fun onError(p0: RongIMClient.ErrorCode?) {
                }

                override fun onTokenIncorrect() {
                }
            })
        }

        if (intent.hasExtra("order")) {
            order = intent.getSerializableExtra("order") as Order
            tvRiderInfo1.text = order.helperName
        }

        (application as? MApplication)?.addMessageListener(this)
        // Runs the first request at once; handleMessage then keeps the loop going.
        handler.sendEmptyMessage(0)
    }

    private fun getData() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val jsonMap = mutableMapOf<String, Any?>(
                "businessCode" to 2,
                "userId" to userId,
                "orderType" to order.orderType,
                "orderStatus" to order.orderStatus,
                "helperId" to order.helperId
                )
        // buyWay is sent only for orderType 2.
        if (order.orderType == 2) {
            jsonMap["buyWay"] = order.buyWay
        }

        //按照订单状态设定发送什么位置
        var destLat = order.startLatitude
        var destLng = order.startLongitude
        // Elvis binds tighter than <, so a null status counts as 0. For status 1, type 0 sends the
        // end point, and type 2 with buyWay 2 sends 0.0, which drops the keys. Any other type
        // sends the start point. Statuses 3 and 10 send the end point. Other statuses, such as 5,
        // keep the start point.
        if (order.orderStatus ?: 0 < 3) {
            if (order.orderType == 0) {
                destLat = order.endLatitude
                destLng = order.endLongitude
            } else if (order.orderType == 2 && order.buyWay == 2) {
                destLat = 0.0
                destLng = 0.0
            }
        } else if (order.orderStatus == 3) {
            destLat = order.endLatitude
            destLng = order.endLongitude
        } else if (order.orderStatus == 10) {
            destLat = order.endLatitude
            destLng = order.endLongitude
        }

        // A zero coordinate is left out of the request, not sent as 0.
        if (destLat != 0.0) {
            jsonMap["latitude"] = destLat
        }
        if (destLng != 0.0) {
            jsonMap["longitude"] = destLng
        }

        NettyClient.getInstance().sendMessage(JSONObject(jsonMap).toString())
    }

    private var mMarker: Marker? = null

    private fun drawDriver(latLng: LatLng, distance: Double, minute: Double) {
        if (mMarker == null) {
            // Created once and reused on every later update, anchored at horizontal centre and
            // three quarters down.
            mMarker = aMap.addMarker(MarkerOptions().apply { anchor(0.5f, 0.75f) })
        }
        val view = layoutInflater.inflate(R.layout.view_map_driver_marker, null)
        val tvDis = view.findViewById<TextView>(R.id.tv_text)
        // Distance keeps one decimal; minutes are truncated, so 12.9 becomes "12".
        val dis = format(distance, "#0.0")
        val min = minute.toInt().toString()

        // pos is where the distance starts in the text; -1 means no highlighting
        var pos = -1
        // pos is the character count before the distance: "帮手距帮帮地点" is 7, "帮手距您" is 4, "帮手已取货，距您"
        // is 8, "帮手已购买货物，距您" is 10 and "帮手距" is 3.
        val text = when (order.orderStatus) {
            10 -> {
                pos = 7
                "帮手距帮帮地点${dis}公里\n预计${min}分钟到达"
            }
            2 -> {
                when {
                    order.orderType == 3 -> {
                        pos = 7
                        "帮手距取货地点${dis}公里\n预计${min}分钟到达"
                    }
                    order.orderType == 1 -> {
                        pos = 7
                        "帮手距发货地点${dis}公里\n预计${min}分钟到达"
                    }
                    order.buyWay != 0 && order.orderType != 4 -> {
                        pos = -1
                        "帮手购买货物中，请耐心等待"
                    }
                    else -> {
                        pos = 7
                        "帮手距取货地点${dis}公里\n预计${min}分钟到达"
                    }
                }
            }
            3 -> {
                if (order.orderType != 2 && order.orderType != 4) {
                    pos = 4
                    "帮手距您${dis}公里\n预计${min}分钟到达"
                } else if (order.buyWay == 0) {
                    pos = 8
                    "帮手已取货，距您${dis}公里\n预计${min}分钟到达"
                } else {
                    pos = 10
                    "帮手已购买货物，距您${dis}公里\n预计${min}分钟到达"
                }
            }
            else -> {
                pos = 3
                "帮手距${dis}公里\n预计${min}分钟到达"
            }
        }

        if (pos < 0) {
            tvDis.text = text
        } else {
            // The first span covers the distance plus the two characters "公里". With dis "1.5" at
            // pos 4 that is 4 to 9. Each text ends in the 4 characters "分钟到达", so the second span
            // covers the minutes plus "分钟": with min "12" it runs from length-6 to length-2.
            tvDis.text = SpanBuilder(text)
                    .color(this, pos, pos + dis.length + 2, R.color.colorAccent)
                    .color(this, text.length - 4 - min.length, text.length - 2, R.color.colorAccent)
                    .build()
        }
        // The icon is rebuilt from the freshly inflated view on every update.
        mMarker?.setIcon(BitmapDescriptorFactory.fromView(view))
        mMarker?.position = latLng
        mMarker?.isClickable = false
        mMarker?.setToTop()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onDestroy() {
        mapView.onDestroy()
        // Removing pending what-0 messages ends the 30-second polling loop.
        handler.removeMessages(0)
        (application as? MApplication)?.removeMessageListener(this)
        super.onDestroy()
    }

    override fun onLowMemory() {
        mapView.onLowMemory()
        super.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    /**
     * Returns true for every message, but only what 0 triggers a request.
     */
    override fun handleMessage(msg: Message?): Boolean {
        if (msg?.what == 0) {
            getData()
            // 30 * 1000 ms sets a 30-second poll interval.
            handler.sendEmptyMessageDelayed(0, 30 * 1000)
        }
        return true
    }

    override fun onMessage(msg: JSONObject) {
        // Any missing field reads as 0.0; the keys are case-sensitive, as in "Minute" and
        // "Distance".
        val lng = msg.optDouble("helperLongitude", 0.0)
        val lat = msg.optDouble("helperLatitude", 0.0)
        val minute = msg.optDouble("Minute", 0.0)
        val distance = msg.optDouble("Distance", 0.0)

        val latLng = LatLng(lat, lng)
        // newLatLng pans to the helper without changing the current zoom.
        aMap.animateCamera(CameraUpdateFactory.newLatLng(latLng))

        drawDriver(latLng, distance, minute)
    }
}
