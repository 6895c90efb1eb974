/*
 * Shows the home map screen. The map is built when the fragment first becomes visible, and every
 * finished camera move fetches nearby helper positions and reverse-geocodes the point under a
 * fixed centre pin. A one-shot device location fix, a place picked in ChooseAddressActivity, or a
 * geocode result writes the shared position and address statics on MApplication. Child fragments
 * are then told the address changed. While the fragment is visible, a Handler polls helper
 * positions every five seconds. MapView lifecycle calls are forwarded from onResume, onPause and
 * onDestroyView.
 */
package com.torbevo.bl.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.optInt
import cn.kt.baselib.utils.visible

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeAddress
import com.amap.api.services.geocoder.RegeocodeQuery
import com.torbevo.bl.R
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.Address
import com.torbevo.bl.beans.HelperLocaltion
import com.torbevo.bl.beans.LocaltionData
import com.torbevo.bl.beans.MineUserInfoBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.ActivityCenterActivity
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.find.FindConfirmOrderActivity
import com.torbevo.bl.ui.find.FindLotteryActivity
import com.torbevo.bl.ui.user.ChooseAddressActivity
import com.torbevo.bl.ui.widget.MainCouponPopupWindow
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.gyf.immersionbar.OnKeyboardListener
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mmkv.MMKV

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subscribers.DisposableSubscriber

import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : BaseFragment(), AMapLocationListener, Handler.Callback {
    // Keeps the saved state from onCreate so mapView.onCreate can get it later, because map
    // creation waits until the fragment is first visible.
    private var mBundle: Bundle? = null
    // Lazy, so the first read has to happen after the layout exists; every map call in this class
    // goes through this value.
    private val aMap: AMap by lazy {
        mapView.map
    }
    // The single centre pin: drawPin creates it on first use and then only moves it or swaps its
    // icon.
    private var pinMarker: Marker? = null
    // The reverse-geocode subscriber in flight; getPoiInfo disposes it before starting another, so
    // only the newest camera position can update the address.
    private var searchDis: DisposableSubscriber<RegeocodeAddress>? = null
    // Markers from the last helper response, all removed and rebuilt each time getHelperLoc gets a
    // reply.
    private val helperMarkers = ArrayList<Marker>()
    private var selectCity = ""
    private var selectArea = ""
    private val keyboardListeners = ArrayList<OnKeyboardListener>()

    private var lastUserId = ""

    private val couponPopupWindow by lazy { MainCouponPopupWindow(activity) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBundle = savedInstanceState
    }

    override fun contentViewId(): Int {
        return R.layout.fragment_home
    }

    override fun onFirstVisibleToUser() {
        mapView.onCreate(mBundle)
        rlTitleLayout.visible()
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        // Zooming around the screen centre keeps the camera target under the centre pin, which is
        // the point that is geocoded and sent for helper lookup.
        aMap.uiSettings.isZoomInByScreenCenter = true
        aMap.uiSettings.isGestureScaleByMapCenter = true
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        // A missing or empty stored userId counts as logged out and sends the user to login with
        // request code 22; onActivityResult acts only on code 0, so coming back from login changes
        // nothing here.
        tvGiftView.setOnClickListener {
            if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                startActivityForResult(Intent(requireActivity(), LoginActivity::class.java), 22)
            } else {
                requireActivity().startActivity(Intent(requireActivity(), ActivityCenterActivity::class.java))
            }
        }
        tvBackView.setOnClickListener {
            if (activity is MainActivity) {
                (activity as MainActivity).showTab()
            }
        }
        tvAddressView.setOnClickListener {
            startActivityForResult(Intent(requireActivity(), ChooseAddressActivity::class.java), 0)
        }
        tvLocation.setOnClickListener {
            requestLoc()
        }
        tv_zbsHome.setOnClickListener {
            requireActivity().startActivity(Intent(requireActivity(), FindConfirmOrderActivity::class.java))
        }
        // While dragging, onCameraChange only moves the pin; network and geocode work waits for
        // onCameraChangeFinish, so one move makes one helper request and one geocode.
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChangeFinish(p0: CameraPosition?) {
                p0?.target?.apply {
                    getHelperLoc(this)
                    getPoiInfo(this)
                }
            }

            override fun onCameraChange(p0: CameraPosition?) {
                p0?.target?.apply {
                    drawPin(this)
                }
            }

        })
        getUserInfo()
        // Starts from the district and coordinates stored on MApplication, not from a fresh
        // location fix.
        tvAddressView?.text = MApplication.district
        moveMapToArea(LatLng(MApplication.lat, MApplication.lng))
    }

    // On grant, registers this fragment with MApplication and starts location, and the fix arrives
    // in onLocationChanged; on denial, shows a toast and the manual address layer.
    private fun requestLoc() {
        RxPermissions(this).request(Manifest.permission.ACCESS_FINE_LOCATION).defaultScheduler().subscribe {
            if (it) {
                showDialog("定位中...", false)
                (context?.applicationContext as? MApplication)?.let {
                    it.addLocationListener(this)
                    it.startLocation()
                }
            } else {
                Toast.makeText(requireActivity(), "没有开启定位权限", Toast.LENGTH_SHORT).show()
                chooseLocal()
            }
        }.bind(this)
    }


    private var locateLayer: View? = null

    // A ViewStub can be inflated only once, so the inflated layer is cached in locateLayer and
    // later calls only show it again; the locate click listener is set again on every call.
    private fun chooseLocal() {
        if (locateLayer == null) {
            locateLayer = viewStub.inflate()
            Glide.with(this).load(R.drawable.ic_locate).into(view!!.findViewById<ImageView>(R.id.imageView))
            view!!.findViewById<ImageView>(R.id.present).setOnClickListener {
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult(Intent(requireActivity(), LoginActivity::class.java), 22)
                } else {
                    requireActivity().startActivity(Intent(requireActivity(), ActivityCenterActivity::class.java))
                }
            }
        }
        locateLayer?.visible()
        locateLayer?.findViewById<View>(R.id.locate)?.setOnClickListener {
            startActivityForResult(Intent(requireActivity(), ChooseAddressActivity::class.java), 0)
        }

    }

    // Shows the unread notice count as a badge, capped at 99 (150 unread shows "99"); zero, a
    // missing field or a logged-out user hides the badge.
    private fun getUserInfo() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            tvStateView.gone()
            return
        }
        Api.get().post("user/getRedNum", mapOf("userId" to userId))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Any?>(this, JsonObject::class.java) {
                    override fun onSuccess(result: Any?, message: String?) {
                        val obj = result as? JsonObject
                        val unreadMsg = obj?.optInt("noticeReadNum") ?: 0
                        if (unreadMsg > 0) {
                            val num = if (unreadMsg > 99) 99 else unreadMsg
                            tvStateView.text = "$num"
                            tvStateView.visible()
                        } else {
                            tvStateView.gone()
                        }
                    }

                    // Returning false turns off the subscriber's own error toast for this request.
                    override fun showToast(): Boolean {
                        return false
                    }

                    override fun onError(code: Int, error: String) {
                        super.onError(code, error)
                    }
                })


    }


    // Holds the helper-position subscriptions so dispose() can cancel them together when the view
    // is torn down.
    private val mCompositeDisposable by lazy {
        CompositeDisposable()
    }

    // Order-confirm mode: swaps the title bars and locks scrolling and zooming, so the camera
    // stays put and no new camera-finish lookups run until resetUI undoes it.
    fun confirmCall() {
        rlOrderTitle.visible()
        rlTitleLayout.gone()
        tvLocation.gone()
        aMap.uiSettings.isScrollGesturesEnabled = false
        aMap.uiSettings.isZoomGesturesEnabled = false
    }

    fun resetUI() {
        aMap.uiSettings.isScrollGesturesEnabled = true
        aMap.uiSettings.isZoomGesturesEnabled = true
        rlOrderTitle.gone()
        rlTitleLayout.visible()
        tvLocation.visible()
    }

    // Sends the coordinates as strings, replaces all helper markers with the reply, then redraws
    // the pin icon with the helper count and the smallest distance, e.g. distances [900, 400] give
    // count 2 and nearest 400.
    private fun getHelperLoc(latLng: LatLng) {
        val map = mapOf("latitude" to latLng.latitude.toString(), "longitude" to latLng.longitude.toString())
        val disposable = Api.get().post("user/helper/getPosition", map).defaultScheduler().subscribe({
            val localtion = Gson().fromJson(it.string(), HelperLocaltion::class.java)
            helperMarkers.forEach {
                it.remove()
            }
            helperMarkers.clear()
            localtion.data?.forEach {
                drawHelperMarker(it)
            }
            val sortedData = localtion.data?.sortedBy {
                it.distance
            }
            // A null or empty list falls back to the sentinel, so the pin shows only the count.
            val min = sortedData?.let {
                if (it.isEmpty()) {
                    -10000.0
                } else {
                    it[0].distance
                }
            } ?: -10000.0
            // Only an existing pin is updated; before the first drawPin the reply draws helper
            // markers but no pin.
            pinMarker?.apply {
                drawPin(position, localtion.data?.size ?: 0, min)
            }

        }, { it.printStackTrace() })
        addDisposable(disposable)
    }

    // Each call cancels the previous lookup and reverse-geocodes the point within a 200 radius,
    // with AMAP as the coordinate type.
    private fun getPoiInfo(latLng: LatLng) {
        if (searchDis != null && !searchDis!!.isDisposed) {
            searchDis?.dispose()
        }
        val geocodeSearch = GeocodeSearch(activity)
        val query = RegeocodeQuery(LatLonPoint(latLng.latitude, latLng.longitude), 200f, GeocodeSearch.AMAP)
        searchDis = object : DisposableSubscriber<RegeocodeAddress>() {
            override fun onNext(t: RegeocodeAddress?) {
                log("${t}--->${t?.pois}-->${t?.district}-->${t?.businessAreas}-->${if (t?.roads.isNullOrEmpty()) "" else t?.roads?.get(0)?.name}")
                log("${t?.aois}--->${t?.formatAddress}-->${t?.crossroads}-->${t?.building}-->${t?.neighborhood}")
                if (t == null) {
                    unknownArea()
                    return
                }
                // The first POI becomes the shared address; a null result or an empty POI list
                // stores the unknown-area placeholder instead.
                if (t.pois.isNullOrEmpty()) {
                    unknownArea()
                    return
                }
                val poi = t.pois[0]
                MApplication.addressInfo = Address().apply {
                    latitude = poi.latLonPoint.latitude
                    longitude = poi.latLonPoint.longitude
                    locationAddress = poi.title
                    detailedAddress = poi.snippet
                }
                addressChanged()
            }

            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }

            override fun onComplete() {
            }
        }
        // getFromLocation blocks, so it runs on the io scheduler; a null result or an exception
        // becomes a Flowable error, which onError only prints, leaving the shared address as it
        // was.
        Flowable.just(query).ioScheduler().flatMap { q ->
            try {
                val regeocodeAddress = geocodeSearch.getFromLocation(q)
                if (regeocodeAddress == null) {
                    Flowable.error<RegeocodeAddress>(Throwable("获取地址信息出错！"))
                } else {
                    Flowable.just(regeocodeAddress)
                }

            } catch (e: Exception) {
                Flowable.error<RegeocodeAddress>(e)
            }
        }.defaultScheduler().subscribe(searchDis!!)
        searchDis?.bind(this)
    }

    // One-shot: the first callback stops location and removes the listener, so each requestLoc
    // gives exactly one fix; errorCode 0 means success.
    override fun onLocationChanged(amapLocation: AMapLocation?) {
        dismissDialog()
        locateLayer?.gone()
        (context?.applicationContext as? MApplication)?.let {
            it.removeLocationListener(this)
            it.stopLocation()
        }
        if (amapLocation != null && amapLocation.errorCode == 0) {
            selectCity = amapLocation.city
            selectArea = amapLocation.district
            // Overwritten a few lines below by the district, so the label ends up showing the
            // district.
            tvAddressView.text = amapLocation.poiName
            val latLng = LatLng(amapLocation.latitude, amapLocation.longitude)
            MApplication.addressInfo = Address().apply {
                latitude = amapLocation.latitude
                longitude = amapLocation.longitude
                locationAddress = amapLocation.poiName
                detailedAddress = amapLocation.address
            }
            // Updating MApplication.lat/lng here, but not this fragment's lat/lng, means the next
            // setUserVisibleHint(true) sees a change and re-centres and refreshes the badge.
            MApplication.lat = amapLocation.latitude
            MApplication.lng = amapLocation.longitude
            MApplication.district = amapLocation.district
            tvAddressView?.text = MApplication.district
            addressChanged()
            aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
            drawPin(latLng)
            getHelperLoc(latLng)
            ((childFragmentManager.findFragmentByTag("bottom")) as? AMapLocationListener)?.onLocationChanged(amapLocation)
        } else {
            // On a null location or any non-zero errorCode, shows the failure text and falls back
            // to manual address choice.
            tvAddressView.text = "定位失败"
            chooseLocal()
        }

    }

    // nearestDis == -10000.0 means no helper distance is known
    private fun drawPin(latLng: LatLng, locCount: Int = -1, nearestDis: Double = -10000.0) {
        if (pinMarker == null) {
            val options = MarkerOptions()
            val pinView = layoutInflater.inflate(R.layout.view_map_here_pin, null)
            val pinText = pinView.findViewById<TextView>(R.id.tvView)
            // A negative count is shown as 0.
            val count = if (locCount < 0) {
                0
            } else {
                locCount
            }
            if (nearestDis != -10000.0) {
                // Minutes are the distance divided by 250 and truncated, e.g. 780 gives 3. The
                // span starts at length-4-1 and ends at length-2, so it colours the digits and the
                // two characters after them.
                val t1 = "附近有${count}位帮手\n预计最快${(nearestDis / 250).toInt()}分钟到达"
                val dis = (nearestDis / 250).toInt()
                pinText.text = SpanBuilder(t1).color(requireContext(), t1.length - 4 - dis.toString().length, t1.length - 2, R.color.colorAccent).build()
            } else {
                pinText.text = "附近有${count}位帮手"
            }

            options.icon(BitmapDescriptorFactory.fromView(pinView))
            options.position(latLng)
            pinMarker = aMap.addMarker(options)
        } else {
            pinMarker?.position = latLng
            if (locCount != -1) {
                val pinView = layoutInflater.inflate(R.layout.view_map_here_pin, null)
                val pinText = pinView.findViewById<TextView>(R.id.tvView)
                val count = if (locCount < 0) {
                    0
                } else {
                    locCount
                }
                if (nearestDis != -10000.0) {
                    var dis = (nearestDis / 250).toInt()
                    // Distances under 250 truncate to 0, which this branch shows as 1.
                    if (dis <= 0) dis = 1
                    val t1 = "附近有${count}位帮手\n预计最快${dis}分钟到达"

                    pinText.text = SpanBuilder(t1).color(requireContext(), t1.length - 4 - dis.toString().length, t1.length - 2, R.color.colorAccent).build()
                } else {
                    pinText.text = "附近有${count}位帮手"
                }
                pinMarker?.setIcon(BitmapDescriptorFactory.fromView(pinView))
            }

        }
        // Not clickable, and raised above the helper markers that getHelperLoc may have added
        // after it.
        pinMarker?.isClickable = false
        pinMarker?.setToTop()
    }

    // Each helper becomes a marker with the rider icon, kept in helperMarkers so the next reply
    // can remove it.
    private fun drawHelperMarker(helper: LocaltionData) {
        val options = MarkerOptions()
        options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.rider_icon))
        options.position(LatLng(helper.latitude, helper.longitude))
        val addMarker = aMap.addMarker(options)
        helperMarkers.add(addMarker)
    }

    // The flag makes the user-info lottery check run only on the first resume of this fragment
    // instance, not on every resume.
    private var alreadyShowLottery = false
    override fun onResume() {
        super.onResume()
        if (!alreadyShowLottery) {
            alreadyShowLottery = true
            isGetCouponApi()
            getUserInfoApi()
        }
        mapView.onResume()
    }

    private fun addDisposable(disposable: Disposable) {
        mCompositeDisposable.add(disposable)
    }

    // Clears pending subscriptions at view teardown; the composite stays usable for a recreated view.
    private fun dispose() {
        if (!mCompositeDisposable.isDisposed) {
            mCompositeDisposable.clear()
        }
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    // Guards against the layout not existing yet, since setUserVisibleHint and onActivityResult
    // can call this before the view is created.
    private fun moveMapToArea(latLng: LatLng) {

        if (mapView != null)
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
    }

    // Zero coordinates with an empty detail are the placeholder that child fragments get when no
    // POI is found.
    private fun unknownArea() {
        MApplication.addressInfo = Address().apply {
            latitude = 0.0
            longitude = 0.0
            locationAddress = "未知位置信息"
            detailedAddress = ""
        }
        addressChanged()
    }

    // Only the four listed child types are notified; any other child fragment is skipped.
    private fun addressChanged() {
        val fragments = childFragmentManager.fragments
        fragments.forEach {
            when (it) {
                is FindHelperFragment -> {
                    it.onAddressChange()
                }
                is HelpBuyFragment -> {
                    it.onAddressChange()
                }
                is HelpDeliveryFragment -> {
                    it.onAddressChange()
                }
                is HelpPickFragment -> {
                    it.onAddressChange()
                }
            }
        }
    }

    // Measured height of the map; it is 0 until the view has been laid out.
    fun calScrollViewHeight(): Int {
        return mapView.measuredHeight
    }

    fun addKeyboardListener(listener: OnKeyboardListener) {
        keyboardListeners.add(listener)
    }

    fun removeKeyboardListener(listener: OnKeyboardListener) {
        keyboardListeners.remove(listener)
    }

    // The last position this fragment centred on; comparing it with MApplication shows whether
    // another screen changed the shared position.
    private var lat = 0.0
    private var lng = 0.0
    // Any pending poll is cancelled first so two chains never run. A visible fragment restarts
    // polling after 2 s and re-centres and reloads the badge only when the shared coordinates
    // differ from lat/lng.
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        handler.removeMessages(0)
        if (!isVisibleToUser) return

        handler.sendEmptyMessageDelayed(0, 2000)
        tvAddressView?.text = MApplication.district
        if (!(MApplication.lat == lat && MApplication.lng == lng)) {
            lat = MApplication.lat
            lng = MApplication.lng
            moveMapToArea(LatLng(lat, lng))
            getUserInfo()
        }


    }

    // Built on the thread of first access, the main thread here, so handleMessage can touch the
    // map directly.
    private val handler: Handler by lazy { Handler(this) }
    // Message 0 fetches helpers at the current camera centre and re-posts itself every 5 s while
    // the hint is visible. When the hint turns false, the chain stops at the next tick.
    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            0 -> {
                getHelperLoc(aMap.cameraPosition.target)
                if (userVisibleHint) {
                    handler.sendEmptyMessageDelayed(0, 5000)
                }
            }
        }
        return true
    }

    // Polling stops before the map is destroyed so a late tick cannot reach it. The OkGo cancel
    // matches the tag used in getUserInfoApi.
    override fun onDestroyView() {
        handler.removeMessages(0)
        mapView.onDestroy()
        dispose()
        super.onDestroyView()
        OkGo.getInstance().cancelTag(this)
    }

    // For a logged-in user, opens the lottery screen when the returned terraceLottery is greater
    // than 0; a null response or field counts as 0.
    private fun getUserInfoApi() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (!userId.isNullOrEmpty()) {
            OkGo.post<MineUserInfoBean>(HttpConstant.MINE_USER_INFO).tag(this)
                    .params("userId", userId)
                    .execute(object : JsonCallback<MineUserInfoBean>() {
                        override fun onSuccess(response: Response<MineUserInfoBean>?) {
                            val resp = response?.body()
                            if ((resp?.data?.terraceLottery ?: 0) > 0) {
                                requireActivity().startActivity(Intent(requireActivity(), FindLotteryActivity::class.java))
                            }
                        }
                    })
        }
    }

    // Code 0 comes from ChooseAddressActivity with a PoiItem under "data". Both the fragment's
    // lat/lng and MApplication are updated, so the next visibility change does not re-centre
    // again. The animated camera move then triggers a helper fetch and geocode through the camera
    // listener.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                0 -> {
                    data?.apply {
                        locateLayer?.gone()
                        val poiItem = getParcelableExtra<PoiItem>("data")
                        lat = poiItem.latLonPoint.latitude
                        lng = poiItem.latLonPoint.longitude
                        MApplication.lat = lat
                        MApplication.lng = lng
                        MApplication.district = poiItem.title
                        tvAddressView.text = poiItem.title
                        moveMapToArea(LatLng(lat, lng))
                    }
                }
            }
        }
    }

    private fun isGetCouponApi() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {

        }
    }
}
