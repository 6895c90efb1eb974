/*
 * Lets the user search AMap points of interest by typing a keyword and returns the tapped PoiItem
 * to the caller under the "data" extra with RESULT_OK. Text changes are debounced and passed to
 * getPoi. getPoi cancels any search still running, runs the blocking POI search off the main
 * thread and replaces the contents of mPoiItems. mPoiItems is the same list the adapter displays,
 * so a tap position indexes it directly.
 */
package com.torbevo.bl.ui.user

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.torbevo.bl.R
import com.torbevo.bl.adapters.PoiAdapter
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_search_address.*
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class SearchAddressActivity : TitleActivity() {

    /**
     * Optional hint supplied by the caller; it is applied to the input only when it is neither
     * null nor empty.
     */
    private val hintDefault by lazy { intent.getStringExtra("HINT_DEFAULT") }

    /**
     * The adapter is built over this exact list, so results are swapped in place and then
     * announced with notifyDataSetChanged instead of assigning a new list.
     */
    private val mPoiItems = ArrayList<PoiItem>()
    private val poiAdapter by lazy { PoiAdapter(mPoiItems) }

    /**
     * Holds the search in flight so that a newer keyword can cancel it.
     */
    private var searchDis: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_address)
        setTitle("选择地址")
        if (!hintDefault.isNullOrEmpty()) {
            etContent.hint = hintDefault
        }
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = poiAdapter

        // skipInitialValue stops a search on the starting text, and the 200 ms debounce means
        // "abc" typed quickly triggers one search, not three; clearing the field starts no search
        // and leaves the last results on screen.
        etContent.afterTextChangeEvents()
                .skipInitialValue()
                .debounce(200, TimeUnit.MILLISECONDS)
                .defaultScheduler()
                .subscribe({
                    if (it.editable?.isNotEmpty() ?: false) {
                        getPoi(keyword = it.editable.toString())
                    }
                }).bind(this)

        poiAdapter.setOnItemClickListener { adapter, view, position ->
            val poiItem = mPoiItems[position]
            val intent = Intent()
            intent.putExtra("data", poiItem)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    /**
     * keyword 搜索的关键词，不填就按附近搜索
     * location 中心点经纬度 LatLng
     * */
    private fun getPoi(location: LatLng? = null, keyword: String = "") {
        // Disposing the earlier subscription stops a slow search for an old keyword from arriving
        // later and overwriting results for the newer one.
        if (null != searchDis && !searchDis!!.isDisposed) {
            searchDis?.dispose()
        }

        val query = PoiSearch.Query(
                keyword,
                "汽车服务|汽车销售|汽车维修|摩托车服务|餐饮服务|购物服务|生活服务|体育休闲服务|医疗保健服务|住宿服务|风景名胜|商务住宅|政府机构及社会团体|科教文化服务|交通设施服务|金融保险服务|公司企业|道路附属设施|公共设施",
                null
        )
        val poiSearch = PoiSearch(this, query)

        // The 1000 radius around location is used only for a nearby search, meaning an empty
        // keyword together with a non-null location.
        if (keyword.isEmpty() && null != location) {
            poiSearch.bound = PoiSearch.SearchBound(
                    LatLonPoint(location.latitude, location.longitude),
                    1000)
        }

        // searchPOI blocks on the network, so it runs on the io scheduler; a null result or a
        // thrown exception becomes a Flowable error, which the error handler below absorbs.
        searchDis = Flowable.just(query)
                .ioScheduler()
                .flatMap {
                    try {
                        val poiResult: PoiResult? = poiSearch.searchPOI()
                        if (poiResult != null) {
                            Flowable.just(poiResult)
                        } else {
                            Flowable.error(Throwable("未知地址"))
                        }
                    } catch (e: Exception) {
                        Flowable.error(e)
                    }
                }
                .defaultScheduler()
                .subscribe({
                    // Points with no coordinates, or with latitude or longitude exactly 0.0, are
                    // dropped; for example, a POI at (0.0, 116.4) is removed.
                    mPoiItems.clear()
                    mPoiItems.addAll(it.pois.filter { item ->
                        val latLng = item.latLonPoint
                        null != latLng && latLng.latitude != 0.0 && latLng.longitude != 0.0
                    })
                    poiAdapter.notifyDataSetChanged()
                }, {
                    // a failed search leaves the current list unchanged
                })
        searchDis?.bind(this)
    }
}
