/*
 * Builds the discover home screen: a header with an image banner, a two-page category pager, two
 * merchant recommendation sections and image entries that open other screens, above a paged list
 * of shops sorted by distance or sales. Everything depends on a position. getData first gets a
 * location fix from the application's location service when none is known. Then onLocationChanged,
 * or an address picked in ChooseAddressActivity, feeds lat and lng back into getData, which fires
 * the banner, shop, recommendation, area and category requests. The fields lat, lng, page,
 * sortCode and areaId are shared state, read by those requests and by click handlers that pass
 * coordinates or the area to other screens. onCreate prepares the header before the fragment's
 * view exists, and onFirstVisibleToUser wires the list and title bar and starts the first load.
 */
package com.torbevo.bl.fragments

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.net.ResponseSubscriber
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.screenWidth
import cn.kt.baselib.utils.visible

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.services.core.PoiItem
import com.torbevo.bl.R
import com.torbevo.bl.adapters.RecommendShopAdapter
import com.torbevo.bl.adapters.ShopAdapter
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.Banner
import com.torbevo.bl.beans.RecommendShop
import com.torbevo.bl.beans.Shop
import com.torbevo.bl.beans.discover.DiscoverXlsjBean
import com.torbevo.bl.beans.nearby.ActivityArea
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.fragments.dapter.DiscoverJxxlsjAdapter
import com.torbevo.bl.net.Api
import com.torbevo.bl.ui.ActivityCenterActivity
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.NationalDayActivity
import com.torbevo.bl.ui.ShopDetailActivity
import com.torbevo.bl.ui.nearby.CollarCouponsActivity
import com.torbevo.bl.ui.nearby.NearbySearchActivity
import com.torbevo.bl.ui.nearby.NearbyTjBpActivity
import com.torbevo.bl.ui.nearby.NearbyXlsjActivity
import com.torbevo.bl.ui.user.BusinessJoinActivity
import com.torbevo.bl.ui.user.ChooseAddressActivity
import com.torbevo.bl.ui.user.RiderJoinActivity
import com.torbevo.bl.utils.StatusBarUtils
import com.torbevo.bl.utils.isvisible
import com.torbevo.bl.views.OnLoadListener
import com.torbevo.bl.views.SwipeRecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mmkv.MMKV
import com.youth.banner.loader.ImageLoaderInterface

import io.reactivex.disposables.CompositeDisposable

import okhttp3.ResponseBody

import org.jetbrains.anko.support.v4.dip
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * 首页发现
 */
class DiscoverFragment : BaseFragment(), ViewPager.OnPageChangeListener, AMapLocationListener,
        BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Area id handed to NationalDayActivity; it stays "-1" until getUserActivityAreaId gets a
     * successful answer, which stores the returned areaId as text.
     */
    private var areaId: String = "-1"
    /**
     * The header is inflated once, on first use in onCreate, and reused afterwards; it is not
     * attached here, and shopAdapter places it above the shop rows in onFirstVisibleToUser.
     * Because it is held by the fragment rather than its view, lookups into the header go through
     * headView, not requireView.
     */
    private val headView: View by lazy {
        layoutInflater.inflate(R.layout.header_discover_view, view?.findViewById<SwipeRecyclerView>(R.id.mRecyclerView), false)
    }
    /**
     * Filled by getBanner in the same order as the images handed to the banner, so the click
     * listener can index it directly by banner position.
     */
    private val mBanners = arrayListOf<Banner>()//轮播图
    private val recommendShops = arrayListOf<RecommendShop>()//推荐店铺
    private val recommendAdapter by lazy {
        RecommendShopAdapter(recommendShops)
    }
    //精选小蜂榜
    private val xlsjAdapter: DiscoverJxxlsjAdapter by lazy {
        // requireContext makes the first access fail if the fragment is not attached; the adapter
        // is first touched in onFirstVisibleToUser.
        DiscoverJxxlsjAdapter(requireContext(), arrayListOf())
    }

    private val mShops: MutableSet<Shop> = linkedSetOf()
    private val shopAdapter: ShopAdapter by lazy {
        // Starts empty; getShops replaces its data on page 1 and appends rows on later pages.
        ShopAdapter(arrayListOf())
    }
    /**
     * Fragment-local coordinates. A lat of 0.0 means no fix yet, which getData checks before
     * asking the server for anything. They are set by a location fix, by a chosen address or by a
     * change spotted in setUserVisibleHint.
     */
    private var lat: Double = 0.0
    private var lng: Double = 0.0
    /**
     * Reset to 1 whenever the sort, the address or the coordinates change, so that the next
     * getShops replaces the list instead of appending.
     */
    private var page: Int = 1//页码
    /**
     * Becomes true after the first successful category answer, and from then on keeps getData from
     * requesting the categories again.
     */
    private var isLoanMore = false

    /**
     * Set by tjbpApi to match whether its section is shown.
     */
    private var showTjbp = false

    /**
     * Switched by the two sort tabs in the header and sent unchanged by getShops.
     */
    private var sortCode = "1"  //0 销量排序  1 距离排序

    private val mCompositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the banner at a fixed width-to-height ratio within 16 dp side margins: on a 1080
        // px screen with dip(16) = 48, (1080 − 96) / 343 × 97 ≈ 278 px high.
        headView.findViewById<com.youth.banner.Banner>(R.id.mBannerLayout).layoutParams.height = ((screenWidth() - dip(16) * 2) / 343F * 97).toInt()
        headView.findViewById<com.youth.banner.Banner>(R.id.mBannerLayout).requestLayout()
        // The banner library asks this loader to create and fill each page image. The context is
        // cast to Activity, so the banner must sit in an Activity context. Loads are skipped once
        // that activity is finishing.
        headView.findViewById<com.youth.banner.Banner>(R.id.mBannerLayout).setImageLoader(object : ImageLoaderInterface<ImageView> {
            override fun displayImage(context: Context, path: Any, imageView: ImageView) {
                if (!(context as Activity).isFinishing) {
                    Glide.with(context as Activity).load(path.toString()).into(imageView)
                }
            }

            override fun createImageView(context: Context?): ImageView {
                return ImageView(context)
            }
        })
        // A banner tap acts on its jumpWay: 2 opens RiderJoinActivity, 3 opens ShopDetailActivity
        // for the banner's merchantId, 5 opens BusinessJoinActivity, and any other value does
        // nothing. Each route first needs a non-empty stored userId; otherwise LoginActivity
        // starts with request code 22.
        headView.findViewById<com.youth.banner.Banner>(R.id.mBannerLayout).setOnBannerListener { position ->
            val banner = mBanners[position]
            when (banner.jumpWay) {
                2 -> {
                    if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                        startActivityForResult<LoginActivity>(22)
                    } else {
                        startActivity<RiderJoinActivity>()
                    }
                }
                3 -> {
                    if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                        startActivityForResult<LoginActivity>(22)
                    } else {
                        startActivity<ShopDetailActivity>("id" to banner.merchantId)
                    }
                }
                5 -> {
                    if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                        startActivityForResult<LoginActivity>(22)
                    } else {
                        startActivity<BusinessJoinActivity>()
                    }
                }
            }
        }

        var height = 0.0

        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (!headView.findViewById<ImageView>(R.id.mGetCouponIv).isvisible) {
                    return
                }
                val measuredWidth = headView.findViewById<ImageView>(R.id.mGetCouponIv).measuredWidth
                if (height > 0 || measuredWidth == 0) return
                height = (measuredWidth / 763.toDouble() * 280.toDouble())

                val layoutParams = headView.findViewById<ImageView>(R.id.mGetCouponIv).layoutParams?.also {
                    it.height = height.toInt()
                }
                        ?: LinearLayout.LayoutParams(measuredWidth, height.toInt())
                headView.findViewById<ImageView>(R.id.mGetCouponIv).layoutParams = layoutParams

                if (headView.findViewById<ImageView>(R.id.mGetCouponIv).drawable is AnimationDrawable) {
                    (headView.findViewById<ImageView>(R.id.mGetCouponIv).drawable as AnimationDrawable).start()
                }
            }
        }

        // Passes the fragment's coordinates as text, so before any fix they arrive as "0.0".
        headView.findViewById<ImageView>(R.id.mGetCouponIv).setOnClickListener {
            if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                startActivityForResult<LoginActivity>(22)
            } else {
                startActivity<CollarCouponsActivity>("LAT" to "$lat", "LNG" to "$lng")
            }
        }

        // This image and relImg both open NationalDayActivity with the current areaId, which is
        // still "-1" until the area request succeeds.
        headView.findViewById<ImageView>(R.id.ivGo).setOnClickListener {
            if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                startActivityForResult<LoginActivity>(22)
            } else {
                startActivity<NationalDayActivity>("areaId" to areaId)
            }
        }

        headView.findViewById<RelativeLayout>(R.id.relImg).setOnClickListener {
            if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                startActivityForResult<LoginActivity>(22)
            } else {
                startActivity<NationalDayActivity>("areaId" to areaId)
            }
        }

    }

    /**
     * Makes the view bob: the animator runs 0 → −25 → 0 px over 500 ms with ease-in-out, so the
     * view rises 25 px and settles back in each cycle, restarting forever.
     */
    private fun setTranslateAnimation(iv_chat_head: ImageView) { //首页动画开始
        val anim = ValueAnimator.ofInt(0, -25, 0)
        anim.addUpdateListener { animation ->
            val animatedValue = animation.animatedValue as Int
            iv_chat_head.translationY = animatedValue.toFloat()
        }
        anim.repeatMode = ValueAnimator.RESTART
        anim.repeatCount = ValueAnimator.INFINITE
        anim.interpolator = AccelerateDecelerateInterpolator()  //插值器
        anim.duration = 500
        anim.start()
    }  //首页动画结束

    @SuppressLint("SetTextI18n")
    override fun onFirstVisibleToUser() {
        setTranslateAnimation(headView.findViewById<ImageView>(R.id.ivGo))
        ViewCompat.setElevation(requireView().findViewById<LinearLayout>(R.id.rlTitleLayout), dip(5).toFloat())
        requireView().findViewById<ImageView>(R.id.iv_changeLocation).setOnClickListener {
            startActivityForResult<ChooseAddressActivity>(0)
        }
        requireView().findViewById<TextView>(R.id.tvSearch).setOnClickListener {
            startActivity<NearbySearchActivity>()
        }
        requireView().findViewById<TextView>(R.id.tvGiftView).setOnClickListener {
            if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                startActivityForResult<LoginActivity>(22)
            } else {
                startActivity<ActivityCenterActivity>()
            }
        }

        // Automatic load-more is off. Further pages come only through the list's onRequestLoadMore
        // callback, which is routed to onLoadMoreRequested.
        requireView().findViewById<SwipeRecyclerView>(R.id.mRecyclerView).setEnableAutoLoadMore(false)
        requireView().findViewById<SwipeRecyclerView>(R.id.mRecyclerView).recyclerView.layoutManager = LinearLayoutManager(context)
        requireView().findViewById<SwipeRecyclerView>(R.id.mRecyclerView).recyclerView.adapter = shopAdapter
        requireView().findViewById<SwipeRecyclerView>(R.id.mRecyclerView).setOnLoadListener(object : OnLoadListener {
            override fun onRequestFinish() {
                this@DiscoverFragment.onRequestFinish()
            }

            override fun onRequestLoadMore() {
                this@DiscoverFragment.onLoadMoreRequested()
            }

        })
        headView.findViewById<TextView>(R.id.tv_tjbpMore).setOnClickListener {
            startActivity<NearbyTjBpActivity>("LAT" to lat.toString(), "LNG" to lng.toString())
        }

        headView.findViewById<ImageView>(R.id.iv_tjbp).setOnClickListener {
            startActivity<NearbyTjBpActivity>("LAT" to lat.toString(), "LNG" to lng.toString())
        }

        headView.findViewById<TextView>(R.id.tv_xlsjMore).setOnClickListener {
            startActivity<NearbyXlsjActivity>("LAT" to lat.toString(), "LNG" to lng.toString())
        }

        headView.findViewById<ImageView>(R.id.iv_xlsjMore).setOnClickListener {
            startActivity<NearbyXlsjActivity>("LAT" to lat.toString(), "LNG" to lng.toString())
        }
        headView.findViewById<com.youth.banner.Banner>(R.id.banner_tj).setImageLoader(object : ImageLoaderInterface<ImageView> {
            override fun displayImage(context: Context, path: Any, imageView: ImageView) {
                Glide.with(context).load(path.toString()).placeholder(R.drawable.shape_transparent).into(imageView)
            }

            override fun createImageView(context: Context?): ImageView {
                return ImageView(context)
            }

        })

        // Three-column vertical staggered grid for the rows xlsjApi fills.
        headView.findViewById<RecyclerView>(R.id.rv_jxxlsj).setLayoutManager(StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL))
        headView.findViewById<RecyclerView>(R.id.rv_jxxlsj).adapter = xlsjAdapter
        xlsjAdapter.setOnItemClickListener {
            val item = xlsjAdapter.getItem(it)
            if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                startActivityForResult<LoginActivity>(22)
            } else {
                startActivity<ShopDetailActivity>("id" to item.merchantId)
            }
        }
        // The fragment itself listens to the category pager so it can move the indicator dots.
        headView.findViewById<ViewPager>(R.id.mViewPager).addOnPageChangeListener(this)
        // The header sits above all shop rows and scrolls with them.
        shopAdapter.setHeaderView(headView)
        val view = layoutInflater.inflate(R.layout.view_empty_layout, requireView().findViewById<SwipeRecyclerView>(R.id.mRecyclerView), false)
        view.findViewById<TextView>(R.id.textView).text = ""
        view.findViewById<TextView>(R.id.textView).setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.no_content_shop, 0, 0)
        shopAdapter.emptyView = view
        // Shows the header together with the empty view when the shop list is empty.
        shopAdapter.isHeaderAndEmpty = true
        // Adds the indicator dots before the pager has an adapter; their count has to match the
        // pager's page count.
        initShopPagerIndicator()
        recommendAdapter.setOnItemClickListener { _, _, position ->
            val merchantId = recommendShops[position].merchantId
            if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                startActivityForResult<LoginActivity>(22)
            } else {
                startActivity<ShopDetailActivity>("id" to merchantId)
            }
        }
        // getItem can return null, and the tap is then ignored; otherwise the shop opens after the
        // login check.
        shopAdapter.setOnItemClickListener { _, _, position ->
            val shop = shopAdapter.getItem(position)
            if (shop != null) {
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult<LoginActivity>(22)
                } else {
                    startActivity<ShopDetailActivity>("id" to shop.id)
                }
            }
        }
        requireView().findViewById<TextView>(R.id.tvAddressView).setOnClickListener {
            startActivityForResult<ChooseAddressActivity>(0)
        }
        // Each sort tab selects itself, deselects the other, restarts at page 1 and calls getData.
        // getData reloads every header section as well as the shop list.
        headView.findViewById<TextView>(R.id.tvSellRank).setOnClickListener {
            headView.findViewById<TextView>(R.id.tvSellRank).isSelected = true
            headView.findViewById<TextView>(R.id.tvDistanceRank).isSelected = false
            page = 1
            sortCode = "0"
            showDialog()
            getData()
        }
        headView.findViewById<TextView>(R.id.tvDistanceRank).setOnClickListener {
            headView.findViewById<TextView>(R.id.tvSellRank).isSelected = false
            headView.findViewById<TextView>(R.id.tvDistanceRank).isSelected = true
            page = 1
            sortCode = "1"
            showDialog()
            getData()
        }
        // Distance sort is the starting selection, matching the initial sortCode.
        headView.findViewById<TextView>(R.id.tvDistanceRank).isSelected = true
        headView.findViewById<TextView>(R.id.tvSellRank).isSelected = false
        getData()
        showDialog()
        getUserInfo()
    }


    /**
     * Adds two 8 dp dots with 5 dp side margins to llIndicator: the first is opaque and the second
     * is at 0.34 alpha, the same state onPageSelected sets for page 0. Each call adds two more
     * dots, so it belongs in the one-time view setup.
     */
    private fun initShopPagerIndicator() {
        for (i in 0..1) {
            val view = ImageView(context)
            val params = LinearLayout.LayoutParams(dip(8), dip(8))
            params.leftMargin = dip(5)
            params.rightMargin = dip(5)
            view.setBackgroundResource(R.drawable.shape_accent_circle)
            if (i == 0) {
                view.alpha = 1f
            } else {
                view.alpha = 0.34f
            }
            view.layoutParams = params
            headView.findViewById<LinearLayout>(R.id.llIndicator).addView(view)
        }
    }

    //联网请求所需要的数据
    fun getData() {
        // With no district and no fix yet, location is needed first; the data requests are then
        // made from onLocationChanged, which calls getData again once a fix arrives.
        if (MApplication.district.isEmpty() && lat == 0.0) {
            // The location service starts only once the permission is granted, and the fragment
            // registers itself as listener so that onLocationChanged receives the fix. A refusal
            // shows a toast and closes the loading dialog.
            RxPermissions(this).request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe {
                if (!it) {
                    toast("未同意运行所需权限，部分功能可能无法正常使用")
                    dismissDialog()
                } else {
                    (activity?.application as? MApplication)?.let {
                        it.addLocationListener(this)
                        it.startLocation()
                    }
                }
            }.bind(this)
        } else {
            // A district is known but no fix: the user is told location failed and a new fix is
            // requested, and nothing is fetched until it arrives.
            if (lat == 0.0) {
                toast("定位失败")
                (activity?.application as? MApplication)?.let {
                    it.addLocationListener(this)
                    it.startLocation()
                }
                return
            }
            if (MApplication.district.isNotEmpty()) view?.findViewById<TextView>(R.id.tvAddressView)?.text = MApplication.district
            // These requests run side by side. getBanner, getShops, tjbpApi and xlsjApi send the
            // application-wide MApplication.lat and lng, while getUserActivityAreaId sends this
            // fragment's lat and lng.
            getBanner()
            getShops()
            tjbpApi()
            getUserActivityAreaId()
            xlsjApi()
            // The categories are asked for until one answer has filled the header pager.
            if (!isLoanMore) {
                getClassificationApi()
            }
        }
    }

    /**
     * Makes the selected page's dot opaque and dims the rest: for position 1, dot 0 gets 0.34 and
     * dot 1 gets 1. A detached fragment skips the update.
     */
    override fun onPageSelected(position: Int) {
        if (isDetached) {
            return
        }
        for (i in 0 until headView.findViewById<LinearLayout>(R.id.llIndicator).childCount) {
            if (i == position) {
                headView.findViewById<LinearLayout>(R.id.llIndicator).getChildAt(i).alpha = 1f
            } else {
                headView.findViewById<LinearLayout>(R.id.llIndicator).getChildAt(i).alpha = 0.34f
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    //获取轮播图数据
    @SuppressLint("CheckResult")
    private fun getBanner() {
        // The answer body is read as a JSON array of banner objects. If the fragment loses its
        // activity during the loop, the method returns before the images reach the banner.
        Api.get().postDouble("user/tBanner/getBanner", mapOf("latitude" to MApplication.lat, "longitude" to MApplication.lng))
                .defaultScheduler().subscribe(object : ResponseSubscriber<ResponseBody>(this) {
                    override fun onResponseSuccess(t: String) {
                        val array = JSONArray(t)
                        mBanners.clear()
                        // An empty array hides the banner. Otherwise the banner is shown and its
                        // height recomputed with the same ratio as in onCreate.
                        if (array.length() == 0) {
                            headView.findViewById<com.youth.banner.Banner>(R.id.mBannerLayout).isvisible = false
                        } else {
                            headView.findViewById<com.youth.banner.Banner>(R.id.mBannerLayout).isvisible = true
                            val screenWidth1 = screenWidth()
                            headView.findViewById<com.youth.banner.Banner>(R.id.mBannerLayout).layoutParams.height = ((screenWidth1 - dip(16) * 2) / 343F * 97).toInt()
                            headView.findViewById<com.youth.banner.Banner>(R.id.mBannerLayout).requestLayout()
                        }
                        (0 until array.length()).forEach {
                            if (activity == null) return
                            val o = array.getJSONObject(it)
                            val icon = o.optString("icon")
                            val jumpWay = o.optInt("jumpWay")
                            val jumpWayValue = o.optString("jumpWayValue")
                            val h5_url = o.optString("h5_url")
                            val merchantId = o.optString("merchantId")
                            mBanners.add(Banner(icon, jumpWay, jumpWayValue, h5_url, merchantId))
                        }

                        // Only the icon URLs go to the banner; mBanners keeps the whole entries
                        // for the click listener.
                        headView.findViewById<com.youth.banner.Banner>(R.id.mBannerLayout).setImages(mBanners.map { it.icon })
                        headView.findViewById<com.youth.banner.Banner>(R.id.mBannerLayout).start()
                    }
                })
    }


    /**
     * 活动获取地区ID
     */
    private fun getUserActivityAreaId() {
        // Tagged with the fragment so that cancelTag in onDestroyView can drop it. Sends the
        // fragment's own lat and lng.
        OkGo.post<ActivityArea>(HttpConstant.GET_UACTIVITY_AREAID).tag(this)
                .params("latitude", lat)
                .params("longitude", lng)
                .execute(object : JsonCallback<ActivityArea>() {
                    override fun onSuccess(response: Response<ActivityArea>) {
                        Log.e("-------------", "$lat---$lng----${response.body().toString()}")
                        // On success the area id is kept, and the title bar, header and pager
                        // backgrounds and the status bar turn white, while relImg is hidden.
                        if (response.body().isSuccess) {
                            val data = response.body().data
                            areaId = "${data.areaId}"
                            requireView().findViewById<LinearLayout>(R.id.llIndex).setBackgroundResource(R.color.white)
                            requireView().findViewById<LinearLayout>(R.id.rlTitleLayout).setBackgroundResource(R.color.white)
                            headView.findViewById<LinearLayout>(R.id.llheaderIndex).setBackgroundResource(R.color.white)
                            headView.findViewById<ViewPager>(R.id.mViewPager).setBackgroundResource(R.color.white)
                            headView.findViewById<RelativeLayout>(R.id.relImg).isvisible = false
                            StatusBarUtils.setStatusBarColor(activity, R.color.white)
                        }
                    }

                })
    }

    /**
     * 推荐爆品
     */
    private fun tjbpApi() {
        // Type 1, page 1 and size Int.MAX_VALUE together ask for every record in one answer. The
        // body is parsed as raw JSON; the status has to be "success", and data.records is read.
        OkGo.post<Any>(HttpConstant.GET_MERCHANT_RECOMMEND).tag(this)
                .params("type", 1)
                .params("latitude", MApplication.lat)
                .params("longitude", MApplication.lng)
                .params("current", 1)
                .params("size", Int.MAX_VALUE)
                .execute(object : JsonCallback<Any>() {
                    override fun onSuccess(response: Response<Any>) {
                        val responseBo = JSONObject(response?.body().toString())
                        if (responseBo.optString("status") == "success") {
                            val records = responseBo.optJSONObject("data").optJSONArray("records")
                            // A non-empty list shows the section and feeds the image of each
                            // record to banner_tj. An empty list, a non-success status or an error
                            // hides the section.
                            showTjbp = if (records.length() > 0) {
                                //显示推荐爆品
                                headView.findViewById<RelativeLayout>(R.id.rl_tjbp).visible()
                                headView.findViewById<LinearLayout>(R.id.ll_tjbpRV).visible()
                                val banners = arrayListOf<Banner>()
                                for (position in 0 until records.length()) {
                                    val dataBean = records.optJSONObject(position)
                                    val image = dataBean.optString("image")
                                    val url = dataBean.optString("url")
                                    val merchantId = dataBean.optString("merchantId")
                                    banners.add(Banner(image, url, merchantId))
                                }
                                headView.findViewById<com.youth.banner.Banner>(R.id.banner_tj).setImages(banners.map { it.icon }).start()
                                true
                            } else {
                                //不显示推荐爆品
                                headView.findViewById<RelativeLayout>(R.id.rl_tjbp).gone()
                                headView.findViewById<LinearLayout>(R.id.ll_tjbpRV).gone()
                                false
                            }
                        } else {
                            //不显示推荐爆品
                            headView.findViewById<RelativeLayout>(R.id.rl_tjbp).gone()
                            headView.findViewById<LinearLayout>(R.id.ll_tjbpRV).gone()
                            showTjbp = false
                        }
                    }

                    override fun onError(response: Response<Any>) {
                        super.onError(response)
                        //不显示推荐爆品
                        headView.findViewById<RelativeLayout>(R.id.rl_tjbp).gone()
                        headView.findViewById<LinearLayout>(R.id.ll_tjbpRV).gone()
                        showTjbp = false
                    }
                })
    }

    override fun onStart() {
        super.onStart()
        // banner_tj autoplays only while the fragment is started; onStop pauses it again.
        headView.findViewById<com.youth.banner.Banner>(R.id.banner_tj).startAutoPlay()
    }

    override fun onStop() {
        super.onStop()
        headView.findViewById<com.youth.banner.Banner>(R.id.banner_tj).stopAutoPlay()
    }

    /**
     * 精选小蜂榜
     */
    private fun xlsjApi() {
        // Same endpoint as tjbpApi but type 2, and at most six records. A non-success answer
        // leaves the section as it was.
        OkGo.post<DiscoverXlsjBean>(HttpConstant.GET_MERCHANT_RECOMMEND).tag(this)
                .params("type", 2)
                .params("latitude", MApplication.lat)
                .params("longitude", MApplication.lng)
                .params("current", 1)
                .params("size", 6)
                .execute(object : JsonCallback<DiscoverXlsjBean>() {
                    override fun onSuccess(response: Response<DiscoverXlsjBean>) {
                        if (response.body().isSuccess) {
                            if (response.body().data.size > 0) {
                                //显示精选小蜂榜
                                headView.findViewById<LinearLayout>(R.id.ll_xlsj).visible()
                                xlsjAdapter.setNewData(response.body().data)
                            } else {
                                //隐藏精选小蜂榜
                                headView.findViewById<LinearLayout>(R.id.ll_xlsj).gone()
                                xlsjAdapter.clear()
                            }
                        }
                    }
                })
    }

    //获取店铺数据
    @SuppressLint("CheckResult")
    private fun getShops() {
        // Every value is sent as text. current is the page number, and size is fixed at 10, the
        // page size that onLoadMoreRequested counts with.
        val mapParams = mutableMapOf("sortCode" to sortCode,
                "current" to "$page", "size" to "10",
                "latitude" to "${MApplication.lat}", "longitude" to "${MApplication.lng}")
        // The user id is added only for a logged-in user.
        if (!MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
            mapParams.put("userId", MMKV.defaultMMKV().decodeString("userId", ""))
        }
        Log.e("----坐标", "首页店铺 : [latitude : $lat]  -- [longitude : $lng]")
        Api.get().post("user/merchant/getPage", mapParams).defaultScheduler()
                .subscribe(object : ResponseSubscriber<ResponseBody>(this) {
                    override fun onRequestFinish() {
                        super.onRequestFinish()
                        // Ends the list's loading state whenever the request finishes.
                        requireView().findViewById<SwipeRecyclerView>(R.id.mRecyclerView).loadComplete()
                    }

                    override fun onResponseSuccess(t: String) {
                        // Page 1 replaces the list; later pages append to it.
                        if (page == 1) shopAdapter.setNewData(arrayListOf())
                        val data = JSONObject(t).optJSONObject("data")
                        val records = data?.optJSONArray("records")

                        // A page shorter than 10 rows, or one with no records array, turns adapter
                        // load-more off, and a full page turns it on. For example, 7 rows on page
                        // 1 means no second page is asked for.
                        if ((records?.length() ?: 0) < 10) {
                            this@DiscoverFragment.onLoadMoreRequested()
                            shopAdapter.setEnableLoadMore(false)
                        } else {
                            shopAdapter.setEnableLoadMore(true)
                        }

                        (0 until (records?.length() ?: 0)).forEach {
                            val o = records?.optJSONObject(it)
                            // Each record becomes a Shop and is appended one at a time.
                            val shop = Shop(o)
                            shopAdapter.addData(shop)
                        }
                    }
                })
    }

    //联网获取用户信息，尤其是头像　名称以及未读消息
    @SuppressLint("CheckResult")
    private fun getUserInfo() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // Without a stored userId the badge is hidden and nothing is requested.
        if (userId.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvStateView).gone()
            return
        }
        Api.get().post("user/getRedNum", mapOf("userId" to userId!!)).defaultScheduler()
                .subscribe(object : ResponseSubscriber<ResponseBody>(this) {
                    override fun onResponseSuccess(t: String) {
                        val data = JSONObject(t).optJSONObject("data")
                        val msgRedNum: Int = data.optInt("msgRedNum")
                        // A msgRedNum above 0 shows the badge; 0, or a missing value, which optInt
                        // reads as 0, hides it.
                        if (msgRedNum > 0) {
                            requireView().findViewById<TextView>(R.id.tvStateView).visible()
                        } else {
                            requireView().findViewById<TextView>(R.id.tvStateView).gone()
                        }
                    }
                })
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        // Rechecks the badge each time the fragment becomes visible, on top of the first-visible
        // check.
        getUserInfo()
    }

    override fun onLocationChanged(local: AMapLocation) {
        (activity?.application as? MApplication)?.let {
            // Each fix ends the current location request: updates stop and the listener is removed
            // before the result is read, so one start yields one callback.
            it.stopLocation()
            it.removeLocationListener(this)
        }
        // A nonzero errorCode means there is no position. The dialog and the list's loading state
        // are cleared, and lat keeps its old value.
        if (local.errorCode != 0) {
            dismissDialog()
            toast("定位失败,请开启定位权限")
            requireView().findViewById<SwipeRecyclerView>(R.id.mRecyclerView).loadComplete()
            return
        }

        MApplication.aoiName = local.aoiName
        // aoiName replaces the district only when it is non-empty and the district is shorter than
        // 4 characters. An empty district takes the aoiName, while a 6-character district is kept.
        if (!TextUtils.isEmpty(local.aoiName) && MApplication.district.length < 4) {
            MApplication.district = local.aoiName
        }

        lat = local.latitude
        lng = local.longitude
        // Application coordinates are seeded only while still 0.0, so an address chosen earlier is
        // not overwritten by the fix.
        if (MApplication.lat == 0.0) {
            MApplication.lat = lat
            MApplication.lng = lng
        }
        if (mShops.isEmpty()) {
            // With lat now set, getData goes past the location step and fetches the screen's data.
            getData()
        }
        // The address text prefers the district, then the fix's area name, then its POI name.
        if (!TextUtils.isEmpty(MApplication.district)) {
            requireView().findViewById<TextView>(R.id.tvAddressView).text = MApplication.district
        } else if (!TextUtils.isEmpty(MApplication.aoiName)) {
            requireView().findViewById<TextView>(R.id.tvAddressView).text = local.aoiName
        } else {
            requireView().findViewById<TextView>(R.id.tvAddressView).text = local.poiName
        }
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
    }

    override fun onDestroyView() {
        if (!mCompositeDisposable.isDisposed) {
            mCompositeDisposable.dispose()
        }
        // Stops the coupon image animation before the view goes away.
        if (headView.findViewById<ImageView>(R.id.mGetCouponIv).drawable is AnimationDrawable) {
            (headView.findViewById<ImageView>(R.id.mGetCouponIv).drawable as AnimationDrawable).stop()
        }
        super.onDestroyView()
        // Cancels every OkGo request tagged with this fragment.
        OkGo.getInstance().cancelTag(this)
    }

    /**
     * Layout id given to BaseFragment for the fragment's view.
     */
    override fun contentViewId(): Int = R.layout.fragment_discover


    override fun onLoadMoreRequested() {
        // getShops calls this before it appends a short page: fewer rows than the pages asked
        // means the last page came, and nothing more is asked.
        if (shopAdapter.data.size < page * 10) return
        // The list holds at least page × 10 rows here, for example 10 rows on page 1, so page
        // becomes 2 and getShops appends the next page.
        page++
        getShops()
    }


    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Runs both when the fragment is shown and when it is hidden. If the application-wide
        // coordinates differ from this fragment's, the fragment takes them over and reloads from
        // page 1.
        if (MApplication.lat != lat || MApplication.lng != lng) {
            lat = MApplication.lat
            lng = MApplication.lng
            page = 1
            getData()
        }
    }

    //退出
    override fun onDestroy() {
        // Unhooks the fragment from the header pager and from the application's location
        // listeners.
        headView.findViewById<ViewPager>(R.id.mViewPager).removeOnPageChangeListener(this);
        (activity?.application as? MApplication)?.removeLocationListener(this)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 is the address picker, started from the location icon and from the
        // address text.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) { //选择地址
            if (data != null) {
                // The picked PoiItem under "data" supplies the coordinates. They are written to
                // this fragment and to MApplication's lat, lng, nearbyLat and nearbyLng, and the
                // item's title becomes the district.
                val parcelableExtra = data.getParcelableExtra<PoiItem>("data")!!
                lat = parcelableExtra.latLonPoint.latitude
                lng = parcelableExtra.latLonPoint.longitude
                MApplication.nearbyLat = lat
                MApplication.nearbyLng = lng
                MApplication.lat = lat
                MApplication.lng = lng
                page = 1
                MApplication.district = parcelableExtra.title
                // With page reset and lat taken from the picked address, getData goes straight to
                // fetching for the new place.
                getData()
            }
        }
    }


    private fun getClassificationApi() {
        // Asks for the type 1 categories, and only the status of the answer is read. A failed
        // answer leaves isLoanMore false, so the next getData asks again.
        OkGo.post<Any>(HttpConstant.DISCOVER_CLASSIFICATION).tag(this)
                .params("type", 1)
                .execute(object : JsonCallback<Any>() {
                    override fun onSuccess(response: Response<Any>?) {
                        val jsonObject = JSONObject(response?.body().toString())
                        if (jsonObject.optString("status") == "success") {
                            // The categories fill the header pager: two pages of eight, one per
                            // indicator dot; each page loads its own slice.
                            isLoanMore = true
                            headView.findViewById<ViewPager>(R.id.mViewPager).adapter = object : FragmentStatePagerAdapter(childFragmentManager) {
                                // Each page is built when the pager needs it, with its position
                                // and the fragment's lat and lng at that moment.
                                override fun getItem(position: Int): Fragment = ShopTypeFragment.instance(position, lat, lng)
                                override fun getCount() = 2
                            }
                        }
                    }
                })
    }
}
