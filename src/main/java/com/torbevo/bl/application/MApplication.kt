/*
 * Application that keeps app-wide state. The companion holds the last location fix, address fields
 * and flags, plus the application context once onCreate has run; the instance tracks the top
 * activity. Each websocket message from NettyClient is turned into JSON and handed, on the main
 * thread, to the registered MessageListeners. AMap location callbacks are fanned out to the
 * location listeners. connect must be called to start the websocket, and startLocation lazily
 * creates the single location client.
 */
package com.torbevo.bl.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import cn.jpush.android.api.JPushInterface
import cn.kt.baselib.BaseApplication
import cn.velviren.netty.NettyClient
import cn.velviren.netty.NettyConfig
import cn.velviren.netty.OnMessageListener
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationListener
import com.torbevo.bl.beans.Address
import com.torbevo.bl.net.Api
import com.torbevo.bl.utils.MessageListener
import org.json.JSONObject

class MApplication : BaseApplication(), AMapLocationListener {

    companion object {
        var lat = 0.0
        var lng = 0.0
        var findlat = 0.0
        var findlng = 0.0
        var nearbyLat = 0.0
        var nearbyLng = 0.0
        var poiName = ""
        var address = ""
        var aoiName: String? = null
        var district = ""
        var addressInfo: Address? = null

        /** Requests are signed ({object, sign}) while this is on. */
        var authOpen = false

        /**
         * Set in onCreate right after super; reading it earlier throws.
         */
        lateinit var appContext: Context

        private var showShouldLogin = false

        fun isShowShouldLogin() = showShouldLogin

        fun setShowShouldLogin(show: Boolean) {
            showShouldLogin = show
        }

        /** The server's request-signing flag (user/tAppSet/cqapi): 1 turns signing on. */
        fun setAtc(fdl: Int) {
            // Any value other than 1, 0 included, turns signing off.
            authOpen = fdl == 1
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val messageListeners = ArrayList<MessageListener>()
    private val locationListeners = ArrayList<AMapLocationListener>()
    private var locationClient: AMapLocationClient? = null
    private var topActivity: Activity? = null

    override fun onCreate() {
        super.onCreate()
        appContext = this
        JPushInterface.init(this)
        // The top activity is the last one created or resumed. It is cleared only when that same
        // activity is destroyed, so it may be a paused or stopped one.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                topActivity = activity
            }

            override fun onActivityResumed(activity: Activity) {
                topActivity = activity
            }

            override fun onActivityDestroyed(activity: Activity) {
                if (topActivity === activity) topActivity = null
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
        // Each websocket message reaches the screens as JSON, on the main thread.
        NettyClient.getInstance().addOnMessageListener(OnMessageListener { message ->
            val json = try {
                JSONObject(message)
            } catch (e: Exception) {
                // A message that is not a JSON object is dropped silently.
                return@OnMessageListener
            }
            // Delivered to a copy of the list, so a listener may unregister itself during
            // delivery.
            mainHandler.post { ArrayList(messageListeners).forEach { it.onMessage(json) } }
        })
    }

    fun getTopActivity(): Activity? = topActivity

    /** Starts the websocket to the server the setting names (ws://socketIp:socketPort). */
    fun connect() {
        // init precedes startWebService; both go through the NettyClient singleton.
        NettyClient.getInstance().init(this, NettyConfig().setUseWebSocket(true).setUrl(Api.SOCKET_URL))
        NettyClient.getInstance().startWebService()
    }

    fun addMessageListener(listener: MessageListener) {
        // Duplicates are ignored, so one removal undoes any number of adds.
        if (!messageListeners.contains(listener)) messageListeners.add(listener)
    }

    fun removeMessageListener(listener: MessageListener) {
        messageListeners.remove(listener)
    }

    fun addLocationListener(listener: AMapLocationListener) {
        if (!locationListeners.contains(listener)) locationListeners.add(listener)
    }

    fun removeLocationListener(listener: AMapLocationListener) {
        locationListeners.remove(listener)
    }

    fun startLocation() {
        // Created on first use and reused after that; this application is its only listener and
        // relays each callback to locationListeners.
        val client = locationClient ?: AMapLocationClient(this).also {
            it.setLocationListener(this)
            locationClient = it
        }
        client.startLocation()
    }

    fun stopLocation() {
        locationClient?.stopLocation()
    }

    override fun onLocationChanged(location: AMapLocation?) {
        // A fix is kept as the last known place for the screens that read it later.
        if (location != null && location.errorCode == 0) {
            lat = location.latitude
            lng = location.longitude
            poiName = location.poiName ?: ""
            address = location.address ?: ""
        }
        // Every callback, failed and null ones included, reaches all registered listeners through
        // a copy of the list.
        ArrayList(locationListeners).forEach { it.onLocationChanged(location) }
    }
}
