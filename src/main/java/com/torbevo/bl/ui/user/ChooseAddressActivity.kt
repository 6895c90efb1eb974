/*
 * Lets the user pick an address on a map and returns it as a `PoiItem`. The map starts at the
 * application's stored coordinates, or at a single location fix when either stored value is zero.
 * While the camera moves, a pin follows its centre; when movement stops, a POI search around that
 * centre fills the list. Tapping a row returns that item under "data" with RESULT_OK. Tapping the
 * text field opens `SearchAddressActivity`, and an OK result from it is passed straight back to
 * this screen's caller.
 */
package com.torbevo.bl.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler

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
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.torbevo.bl.R
import com.torbevo.bl.adapters.PoiAdapter
import com.torbevo.bl.application.MApplication

import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_choose_address.*

import org.jetbrains.anko.startActivityForResult

class ChooseAddressActivity : TitleActivity(), AMapLocationListener {

    private val aMap by lazy { mapView.map }
    private var pinMarker: Marker? = null
    /**
     * May be null. It is passed on to `SearchAddressActivity` either way, but it replaces the
     * field hint only when non-empty.
     */
    private val hintDefault by lazy { intent.getStringExtra("HINT_DEFAULT") }
    private var searchDis: Disposable? = null
    /**
     * The adapter holds this same list, so `getPoi` refills it in place and then notifies the
     * adapter instead of creating a new adapter.
     */
    private val mPoiItems = arrayListOf<PoiItem>()
    private val poiAdapter by lazy { PoiAdapter(mPoiItems) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_address)
        setTitle("选择地址")
        mapView.onCreate(savedInstanceState)

        if (!hintDefault.isNullOrEmpty()) tvContent.hint = hintDefault
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        // Zooming around the screen centre keeps the camera target, and so the pin and the search
        // point, fixed while the user zooms.
        aMap.uiSettings.isZoomInByScreenCenter = true
        aMap.uiSettings.isGestureScaleByMapCenter = true

        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = poiAdapter

        // `onCameraChange` fires repeatedly during a drag and only moves the pin. The search runs
        // once per gesture, in `onCameraChangeFinish`.
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(cameraPosition: CameraPosition?) {
                cameraPosition?.target?.let {
                    drawPin(it)
                }
            }

            override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
                cameraPosition?.target?.let {
                    getPoi(latLng = it)
                }
            }
        })

        tvContent.setOnClickListener {
            startActivityForResult<SearchAddressActivity>(0, "HINT_DEFAULT" to hintDefault)
        }
        poiAdapter.setOnItemClickListener { adapter, view, position ->
            val data = mPoiItems[position]
            val intent = Intent()
            intent.putExtra("data", data)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // A zero in either coordinate counts as no known position. For example, (0.0, 116.4) falls
        // through to a fresh location request.
        if (MApplication.lat != 0.0 && MApplication.lng != 0.0) {
            val latLng = LatLng(MApplication.lat, MApplication.lng)
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
        } else {
            (application as? MApplication)?.run {
                addLocationListener(this@ChooseAddressActivity)
                startLocation()
            }
        }
    }

    /**
     * Creates the marker on the first call and only moves it afterwards, so at most one pin
     * exists.
     */
    private fun drawPin(latLng: LatLng) {
        if (pinMarker == null) {
            val markerOptions = MarkerOptions()
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin))
            markerOptions.position(latLng)
            pinMarker = aMap.addMarker(markerOptions)
        } else {
            pinMarker!!.position = latLng
        }
        pinMarker?.isClickable = false
    }

    /**
     * Cancels any search still running, so a slower earlier result cannot overwrite the list for
     * the newer position.
     */
    private fun getPoi(latLng: LatLng? = null, keyword: String = "") {
        searchDis?.run {
            if (!isDisposed) dispose()
        }
        val mQuery = PoiSearch.Query(keyword, "")
        val poiSearch = PoiSearch(this@ChooseAddressActivity, mQuery)
        // The 1000 radius bound is applied only for a position search without a keyword. A keyword
        // search has no bound.
        if (keyword.isEmpty() && latLng != null)
            poiSearch.bound = PoiSearch.SearchBound(LatLonPoint(latLng.latitude, latLng.longitude), 1000)

        searchDis = Flowable.just(mQuery)
                .ioScheduler()
                .flatMap {
                    try {
                        // `searchPOI` blocks, which is why it runs after the switch to the io
                        // scheduler.
                        val result = poiSearch.searchPOI()
                        if (result != null) {
                            Flowable.just(result)
                        } else {
                            // A null result is turned into an error, so only a real `PoiResult`
                            // reaches the list update.
                            Flowable.error<PoiResult>(Throwable("未知地址"))
                        }
                    } catch (e: Exception) {
                        Flowable.error<PoiResult>(e)
                    }
                }
                .defaultScheduler().subscribe({
                    mPoiItems.clear()
                    val infoList = it.pois
                    // Drops items with no coordinates or with a zero latitude or longitude. For
                    // example, a POI at (39.9, 0.0) is left out.
                    mPoiItems.addAll(infoList.filter { it.latLonPoint != null && it.latLonPoint.latitude != 0.0 && it.latLonPoint.longitude != 0.0 })
                    poiAdapter.notifyDataSetChanged()
                }, { it.printStackTrace() })
        searchDis?.bind(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request 0 closes this screen. A cancelled search returns here with
        // the map unchanged.
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                0 -> {
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    /**
     * The first callback stops location updates and unregisters this listener, so at most one fix
     * is used. The camera moves only when `errorCode` is 0.
     */
    override fun onLocationChanged(p0: AMapLocation?) {
        (application as? MApplication)?.run {
            stopLocation()
            removeLocationListener(this@ChooseAddressActivity)
        }
        p0?.run {
            if (errorCode == 0) {
                val latLng = LatLng(latitude, longitude)
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
            }
        }
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroy() {
        (application as? MApplication)?.run {
            removeLocationListener(this@ChooseAddressActivity)
        }
        super.onDestroy()
        mapView.onDestroy()
    }
}
