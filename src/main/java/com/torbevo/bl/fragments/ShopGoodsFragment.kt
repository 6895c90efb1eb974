/*
 * Shows one shop's goods as two linked lists: categories on the left and all goods on the right,
 * with goods sorted into category order. In onResume, shopCartApi loads the cart into shopCartData
 * and then calls getData. The first getData call loads categories before goods; later calls reload
 * only goods, and each goods load recomputes per-item cart counts from shopCartData. Tapping a
 * category jumps the goods list to that category's first item, and scrolling the goods list
 * selects the matching category. Add and reduce actions first query the specification endpoint,
 * then either open a spec popup or change the cart directly, and finally ask the host
 * ShopDetailActivity to refresh prices.
 */
package com.torbevo.bl.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.widget.Toast

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.defaultScheduler

import com.torbevo.bl.R
import com.torbevo.bl.adapters.ShopGoodsAdapter
import com.torbevo.bl.adapters.ShopGoodsTypeAdapter
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.BaseBean
import com.torbevo.bl.beans.Goods
import com.torbevo.bl.beans.NearbyRefreshCommodityBus
import com.torbevo.bl.beans.Shop1
import com.torbevo.bl.beans.ShopGoodsType
import com.torbevo.bl.beans.SpecificationBean
import com.torbevo.bl.beans.nearby.NearbyShopCartBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.DiscoverSettlementActivity
import com.torbevo.bl.ui.ShopDetailActivity
import com.torbevo.bl.ui.nearby.NearbyCommodityDetailActivity
import com.torbevo.bl.ui.widget.ChooseSpecificationPopupWindow
import com.torbevo.bl.utils.OtherTool
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlin.Pair

import kotlinx.android.synthetic.main.fragment_shop_goods.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.support.v4.intentFor
import org.jetbrains.anko.support.v4.startActivity
import org.json.JSONObject

class ShopGoodsFragment : BaseFragment() {
    /**
     * Merchant id from the "id" argument, or "" when arguments or the key are absent; it is sent
     * as merchantId or merchandId and passed on as BUSINESS_ID.
     */
    private val id: String by lazy {
        arguments?.getString("id","") ?:""
    }

    /**
     * Read lazily once from the default MMKV store; a null result is still passed as the userId
     * parameter.
     */
    private val userId:String? by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    /**
     * Read from the "type" argument, falling back to 0 when arguments are null or the key is
     * missing.
     */
    private val type: Int by lazy {
        arguments?.getInt("type",0) ?:0
    }
    /**
     * Index into mGoodsTypes of the category the user last tapped; every goods reload marks this
     * index as selected again.
     */
    var defaultType = 0

    override fun contentViewId(): Int {
        return R.layout.fragment_shop_goods
    }
    /**
     * Set through setShopData; tapping a goods item opens its detail page only while this is
     * non-null.
     */
    private var mShop:Shop1? = null

    /**
     * The adapter wraps this same list instance, so it is changed in place and then followed by a
     * notify call.
     */
    val mGoodsTypes = ArrayList<ShopGoodsType>()

    /**
     * Shared with shopGoodsAdapter in the same way; after getGoods it is ordered by category, then
     * by goods id.
     */
    val mGoods = ArrayList<Goods>()

    /**
     * Makes getData fetch categories only once; it becomes false as soon as the request is sent,
     * not when it succeeds.
     */
    private var launchFirst = true

    private val shopGoodsTypesAdapter: ShopGoodsTypeAdapter by lazy {
        ShopGoodsTypeAdapter(mGoodsTypes)
    }

    private val shopGoodsAdapter: ShopGoodsAdapter by lazy {
        ShopGoodsAdapter(mGoods)
    }
    /**
     * Receives local "action_cart_changed" broadcasts. The Goods in the "data" extra is matched by
     * id, and its count is copied onto the shown item. A missing extra or an unknown id changes
     * nothing. The redraw is posted to the UI thread.
     */
    private val cartChangeReceiver:BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val data = intent?.getParcelableExtra<Goods>("data")?:return
                val goods = mGoods.firstOrNull { it.id == data.id }
                goods?.count = data.count
                requireActivity().runOnUiThread {
                    shopGoodsAdapter.notifyDataSetChanged()
                }
            }

        }
    }
    /**
     * Wires everything once, on first visibility. The receiver is unregistered in onDestroy and
     * the EventBus registration is undone in onDestroyView.
     */
    override fun onFirstVisibleToUser() {
        LocalBroadcastManager.getInstance(context!!).registerReceiver(cartChangeReceiver, IntentFilter("action_cart_changed"))
        EventBus.getDefault().register(this)

        rvGoodsType.setHasFixedSize(true)
        rvGoodsType.layoutManager = LinearLayoutManager(context)
        rvGoodsType.adapter = shopGoodsTypesAdapter

        rvGoodsList.setHasFixedSize(true)
        rvGoodsList.layoutManager = LinearLayoutManager(context)
        rvGoodsList.adapter = shopGoodsAdapter

        // Category tap: only the tapped type is marked selected. The goods list then jumps to the
        // first item whose merchantGoodsTypeId equals that type's id. Because mGoods is sorted by
        // category order, this is the start of the category's block. For example, with goods of
        // types [A,A,B,B], tapping B scrolls to index 2.
        shopGoodsTypesAdapter.setOnItemClickListener { _, _, position ->
            defaultType = position
            val goodsType = mGoodsTypes[position]
            for (type in mGoodsTypes) {
                if (type.isSelected) {
                    type.isSelected = false
                }
            }
            goodsType.isSelected = true
            shopGoodsTypesAdapter.notifyDataSetChanged()

            if(mGoods.isEmpty()) {
                return@setOnItemClickListener
            }

            var scrollPosition =-1
            for (i in 0 until mGoods.size) {
                if(mGoods[i].merchantGoodsTypeId == goodsType.id) {
                    scrollPosition = i
                    break
                }
            }
            // No goods in this category means there is nothing to jump to, and linkage is left on.
            if(scrollPosition == -1) {
                return@setOnItemClickListener
            }
            // Switched off before the jump so the scroll listener does not pick a category from
            // the positions passed during the jump. The listener turns it back on at the next idle
            // or dragging state.
            linkageEnable = false
            val layoutManager = rvGoodsList.layoutManager as? LinearLayoutManager
            layoutManager?.scrollToPositionWithOffset(scrollPosition,0)
        }

        // Removing before adding keeps a single listener attached if this setup runs again.
        rvGoodsList.removeOnScrollListener(scrollerListener)
        rvGoodsList.addOnScrollListener(scrollerListener)

        // Opens goods details. The shop's fullSubMap is filled from this fragment's copy when
        // missing or empty. The activity cast requires the host to be ShopDetailActivity.
        shopGoodsAdapter.setOnItemClickListener { _, _, position ->
            val commodity = mGoods[position]
            //去商品详情
            if (mShop != null) {
                if (mShop!!.fullSubMap == null || mShop!!.fullSubMap!!.isEmpty()) {
                    mShop!!.fullSubMap = fullSubMap
                }
                startActivity<NearbyCommodityDetailActivity>(
                    Pair("COMMODITY_ID", commodity.id),
                    Pair("COMMODITY_SALES", commodity.saleNumber),
                    Pair("BUSINESS_ID", id),
                    Pair("CART_NUM", commodity.carNum),
                    Pair("SHOP", mShop),
                    Pair("SEND_PRICE", (activity as ShopDetailActivity).sendPrice),
                    Pair("QUOTA",commodity.quota),
                    Pair("MAX_NUM",commodity.num)
                )
            }

        }

        // reduce goes to the two-argument getSpecificationApi. add first stores the item's quota
        // in mQuota and then calls the five-argument overload, which opens the spec popup or adds
        // one unit.
        shopGoodsAdapter.setOnCommodityChangeListener(object :
            ShopGoodsAdapter.OnCommodityChangeListener {
            override fun reduce( commodityId: String, count: Int) {
                getSpecificationApi(commodityId, count)
            }

            override fun add(good: Goods) {
                //获取规格
                mQuota = good.quota
                getSpecificationApi(
                    good.id!!,
                    good.image!!,
                    good.goodsPrice,
                    good.originalPrice,
                    good.num
                )
            }
        })

        // Called from the spec popup. sureWithId scans the cart. carId ends as the cardId of the
        // last entry whose specId equals the chosen specStr. sameCount sums num over every entry
        // of this goods id, across all specs. For example, entries (g1,s1,2) and (g1,s2,1) with s2
        // chosen give carId of the s2 entry and sameCount 3.
        specificationPopupWindow.setOnSureListener(object :
            ChooseSpecificationPopupWindow.OnSureListener {
            override fun sure(commodityCount: Int, specStr: String) {

            }

            override fun sureWithId(commodityCount: Int, specStr: String, commodityId: String) {
                var carId = ""
                var sameCount = 0
                if (null != shopCartData) {
                    for (shopCartCountBean in this@ShopGoodsFragment.shopCartData!!.data.shoppingList) {
                        if (TextUtils.equals(shopCartCountBean.specId, specStr)) {
                            carId = shopCartCountBean.cardId
                        }

                        if (TextUtils.equals(shopCartCountBean.goodsId, commodityId)) {
                            sameCount += shopCartCountBean.num
                        }
                    }
                    finish(carId, sameCount, commodityCount, commodityId, specStr)
                    return
                }
                finish(carId, 0, commodityCount, commodityId, specStr)
            }

            /**
             * @param carId 相同规格商品购物车ID
             * @param sameGoodCount 该商品购物车中数量之和
             * @param commodityCount 购物数量
             * @param specStr 商品规格
             */
            private fun finish(carId: String, sameGoodCount: Int, commodityCount: Int, commodityId: String?, specStr: String?) {
                //加入后超过限购数量,提示恢复原价
                if (sameGoodCount <= mQuota && mQuota != 0 && mQuota < sameGoodCount + commodityCount) {
                    // Warns only when a quota is set, the cart is still within it, and this
                    // addition crosses it. For example, quota 3, cart 2 and adding 2 gives 4 > 3,
                    // so the toast shows. A cart already at 4 shows nothing.
                    Toast.makeText(requireActivity(),
                        "折扣商品限购数量为:$mQuota, 超过后恢复原价",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // The item is added whether or not the warning was shown.
                addShopCartApi(commodityId!!, carId, commodityCount, specStr!!)
            }
        })
    }

    /**
     * Quota of the item whose add button was last pressed; both add paths compare cart totals
     * against it.
     */
    private var mQuota = 0
    /**
     * Reduce path. A count of 0 or less does nothing. Response code 1 means the goods has no
     * specs, so one unit is removed from its cart entry. Any other code means multiple specs, and
     * the user is told to remove it in the cart instead.
     */
    private fun getSpecificationApi( commodityId: String, commodityCount: Int) {
        if (commodityCount <= 0) {
            return
        }
        OkGo.post<String>(HttpConstant.SPECIFICATION).tag(this).params("goodsId", commodityId)
            .execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>?) {
                    // The body is parsed as JSON with a "code" field; a body without one throws
                    // inside this callback.
                    val code = JSONObject(response!!.body()).getInt("code")
                    if (1 == code) {
                        //无规格商品，直接减少购物车数量
                        var carId = ""
                        var sameGoodCount = 0
                        if (null != shopCartData) {
                            for (shopCartCountBean in shopCartData!!.data.shoppingList) {
                                if (TextUtils.equals(
                                        shopCartCountBean.goodsId,
                                        commodityId
                                    )
                                ) {
                                    carId = shopCartCountBean.cardId
                                    sameGoodCount += shopCartCountBean.num
                                }
                            }
                        }
                        if (carId.isNotEmpty() && carId.isNotEmpty()) {
                            reduceCountApi(carId)
                        }
                    } else {
                        Toast.makeText(requireActivity(), "多规格商品只能去购物车删除哦", Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    /**
     * Lowers cart entry cardId by exactly one unit. On success the host activity recalculates
     * prices, which requires the host to be ShopDetailActivity.
     */
    private fun reduceCountApi(cardId: String) {
        OkGo.post<BaseBean>(
            HttpConstant.REDUCE_COMMODITY_IN_SHOP_CART
        )
            .tag(this)
            .params("userId", userId)
            .params("num", 1)
            .params("merchandId", id)
            .params("carId", cardId)
            .execute(object : JsonCallback<BaseBean>() {
                override fun onSuccess(response: Response<BaseBean>?) {
                    val bean = response!!.body()
                    if (bean.isSuccess) {
                        (activity as ShopDetailActivity).refreshPrice()
                    }
                }
            })
    }

    /**
     * Reloading the cart on each resume also reloads goods through shopCartApi, so counts changed
     * on other screens are shown again.
     */
    override fun onResume() {
        super.onResume()
        shopCartApi()
    }

    /**
     * True while scrolling the goods list should drive category selection; false right after a
     * category tap.
     */
    private var linkageEnable = true
    private val scrollerListener =object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if(linkageEnable) {
                return
            }
            // After a category tap, this stays off until the list reaches idle or the user starts
            // dragging. Callbacks caused by the jump itself are therefore ignored.
            linkageEnable = newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if(!linkageEnable) {
                return
            }

            // Both lists must have content before a goods position can be mapped to a category.
            if(shopGoodsAdapter.itemCount == 0 ||mGoodsTypes.isEmpty()) {
                return
            }
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            // The category of the topmost visible goods item becomes the selected one. For
            // example, if item 5 belongs to type B, B is highlighted.
            val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            val typeId = mGoods[
                    firstVisiblePosition
            ].merchantGoodsTypeId
            try {
                // first throws when no category has this id, for example goods whose type is
                // missing from the list. The catch leaves the current selection unchanged.
                val goodsType = mGoodsTypes.first {
                    it.id == typeId
                }
                for (type in mGoodsTypes) {
                    type.isSelected = false
                }
                goodsType.isSelected = true
                shopGoodsTypesAdapter.notifyDataSetChanged()
            }catch (e:Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Stores the shop used when opening goods details; null disables that navigation.
     */
    fun setShopData(shop: Shop1?) {
        mShop = shop
    }

    /**
     * Categories must be loaded before goods because getGoods sorts by category order. On first
     * use, the category request selects the first type and then calls getGoods. Later calls skip
     * straight to getGoods.
     */
    internal fun getData() {
        if (launchFirst) {
            Api.get().post(
                "user/merchantGoodsType/getGoodsType",
                mapOf(
                    Pair("merchantId", id)
                )
            ).defaultScheduler()
                .subscribe(object :
                    RespSubscriber<ArrayList<ShopGoodsType>?>(this, null) {
                    override fun onSuccess(data: ArrayList<ShopGoodsType>?, msg: String?) {
                        // The list is replaced in place; an empty or null result leaves no
                        // categories and no selection.
                        mGoodsTypes.clear()
                        data?.let { it1 -> mGoodsTypes.addAll(it1) }
                        if (mGoodsTypes.isNotEmpty()) {
                            mGoodsTypes.first().isSelected = true
                        }
                        shopGoodsTypesAdapter.notifyDataSetChanged()
                        getGoods()
                    }

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        super.onError(code, errorMsg)
                    }
                })
            launchFirst = false
        } else {
            getGoods()
        }
    }
    /**
     * Appends a selected category named "全部" without clearing the others' selection flags.
     */
    private fun initDefault() {
        val shopGoodsType = ShopGoodsType()
        shopGoodsType.name = "全部"
        shopGoodsType.isSelected = true
        mGoodsTypes.add(shopGoodsType)
    }

    /**
     * Latest cart response, or null before the first response and whenever the cart request
     * returns a non-zero code. It drives per-item counts, add and reduce lookups, and settlement.
     */
    var shopCartData: NearbyShopCartBean? = null
    /**
     * Loads all goods and orders them to match the category list.
     */
    internal fun getGoods() {
        Api.get().post(
            "user/merchantGoods/getGoods",
            mapOf(
                Pair("merchantId", id),
                Pair("userId",userId)
            )
        ).defaultScheduler()
            .subscribe(object : RespSubscriber<ArrayList<Goods>?>(this, null) {
                override fun onSuccess(data: ArrayList<Goods>?, msg: String?) {
                    mGoods.clear()
                    // Maps each category id to its list index. For example, types [A,B] give A→0,
                    // B→1.
                    val typeMap = mutableMapOf<String?,Int>()
                    mGoodsTypes.forEachIndexed { index, shopGoodsType ->
                        typeMap[shopGoodsType.id] = index
                    }
                    mGoods.addAll(data ?: emptyList())
                    //按照mGoodsTypes的顺序排序mGoods，同类按id排序
                    mGoods.sortWith { o1, o2 ->
                        val i1 = typeMap[o1?.merchantGoodsTypeId]?:0
                        val i2 = typeMap[o2?.merchantGoodsTypeId]?:0
                        if(i1 != i2) {
                            i1.compareTo(i2)
                        }else {
                            o1!!.id!!.compareTo(o2!!.id!!)
                        }
                    }
                    //重置购物车数目
                    if (mGoods.isNotEmpty()) {
                        for (commodity in mGoods) {
                            val id = commodity.id
                            commodity.carNum = 0
                            if (null != shopCartData) {
                                var commodityCount = 0
                                for (shopCartCountBean in shopCartData!!.data.shoppingList) {
                                    if (shopCartCountBean.goodsId == id) {
                                        commodityCount += shopCartCountBean.num
                                    }
                                }
                                commodity.carNum = commodityCount
                            }
                        }
                    }

                    // Reapplies the user's last tapped category, so a reload does not jump the
                    // highlight back to the first type.
                    if (mGoodsTypes.size > 0) {
                        val shopGoodsType = mGoodsTypes[defaultType]
                        for (type in mGoodsTypes) {
                            if (type.isSelected) type.isSelected = false
                        }
                        shopGoodsType.isSelected = true
                    }
                    shopGoodsAdapter.notifyDataSetChanged()
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, errorMsg: String) {
                    super.onError(code, errorMsg)
                }
            })
    }

    /**
     * 直接加入全部商品，不再需要过滤
     */
    @Deprecated("直接加入全部商品，不再需要过滤")
    private fun filterGoods(typeId: String) {
        mGoods.clear()
        if (typeId == "") {
            mGoods.addAll(mGoods)
            shopGoodsAdapter.notifyDataSetChanged()
        } else {
            val collect = mGoods.filter {
                it.merchantGoodsTypeId == typeId
            }
            if (collect.isEmpty()) {
                shopGoodsAdapter.notifyDataSetChanged()
                return
            }
            mGoods.addAll(collect)
            shopGoodsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Set by setShopFullMap and copied into a Shop1 whose own fullSubMap is null or empty, both
     * before opening details and before settlement.
     */
    private var fullSubMap:List<String> = emptyList()

        /**
         * Settlement. Each cart entry becomes a Goods carrying count, prices, spec, image, name
         * and cart id. Without cart data nothing happens. When the host's sendPrice exceeds
         * allPrice, a minimum-order toast replaces navigation. For example, sendPrice 20 against
         * allPrice 15 stops here.
         */
        fun goSettlement( shop: Shop1) {
        val goods = ArrayList<Goods>()
        if(null == shopCartData) {
            return
        }
        for (shopCartCountBean in shopCartData!!.data.shoppingList) {
            val commodityBean = Goods(shopCartCountBean.goodsId)
            commodityBean.carNum = shopCartCountBean.num
            commodityBean.originalPrice = shopCartCountBean.originalPrice
            commodityBean.goodsPrice = shopCartCountBean.price
            commodityBean.specStr = shopCartCountBean.specId
            //规格
            commodityBean.goodsIntroduce = shopCartCountBean.specName
            commodityBean.image = shopCartCountBean.goodsImg
            commodityBean.saleNumber = shopCartCountBean.specName
            commodityBean.name = shopCartCountBean.goodsName
            commodityBean.count = shopCartCountBean.num
            commodityBean.cardId = shopCartCountBean.cardId
            commodityBean.price = shopCartCountBean.price
            goods.add(commodityBean)
        }
        //没有满足起送价
        val sendPrice = (activity as ShopDetailActivity).sendPrice
        val allPrice = (activity as ShopDetailActivity).allPrice
        if (shop.fullSubMap == null || shop.fullSubMap!!.isEmpty()) {
            shop.fullSubMap = fullSubMap
        }
        if (sendPrice > allPrice) {
            Toast.makeText(requireActivity(), "起送价: ¥$sendPrice", Toast.LENGTH_SHORT).show()
            return
        }
        // Request code 0; the result is handled in onActivityResult, which does not check the
        // request code.
        startActivityForResult(
            intentFor<DiscoverSettlementActivity>(
                Pair("data", goods),
                Pair("shop", shop),
                Pair(
                    "originalPrice",
                    if (activity is ShopDetailActivity
                    ) (activity as ShopDetailActivity).shopCartData?.data?.all?.originalPrice
                    else 0.0
                ),
                Pair("BZF_PRICE",shopCartData!!.data.packingPrice)
            ),0
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 12 and RESULT_OK are both passed to the host activity, which then closes.
        // RESULT_OK also forwards the returned intent.
        if(resultCode == 12) {
            activity?.setResult(12)
            activity?.finish()
        }
        if(resultCode == Activity.RESULT_OK) {
            activity?.setResult(Activity.RESULT_OK,data)
            activity?.finish()

        }
    }
    override fun onDestroy() {
        // Pairs with the registration in onFirstVisibleToUser.
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(cartChangeReceiver)
        super.onDestroy()
    }
    override fun onDestroyView() {
        // Clearing the disposables stops a pending throttle timer, and dispose resets canGetData.
        // The OkGo requests tagged with this fragment are cancelled so their callbacks do not
        // reach a destroyed view.
        dispose()
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
        OkGo.getInstance().cancelTag(this)
    }

    /**
     * Any NearbyRefreshCommodityBus event reloads the cart on the main thread, which can in turn
     * reload goods.
     */
    @Subscribe(threadMode =  ThreadMode.MAIN)
    fun onRefreshInCommodityRefreshBus(commodityRefreshBus : NearbyRefreshCommodityBus) {
        shopCartApi()
    }
    /**
     * Throttle for reloading goods after cart responses. Once one response triggers getData,
     * responses in the next 1000 ms only update shopCartData. For example, two responses 300 ms
     * apart reload goods once.
     */
    private var canGetData = true

    //规格列表
    private val specificationPopupWindow: ChooseSpecificationPopupWindow by lazy {
        // Built lazily with the host activity, so it is first created when the add path needs it.
        ChooseSpecificationPopupWindow(
            activity as Activity
        )
    }

    /**
     * Add path. Code 0 means the goods has specs, and the spec picker popup is shown. Any other
     * code means no specs, and one unit is added directly. When code 0 comes with an empty spec
     * list, nothing happens.
     */
    private fun getSpecificationApi(
        commodityId: String,
        commodityUrlStr: String,
        commodityNowPrice: Double,
        commodityOldPrice: Double,
        commodityMaxCount: Int
    ) {
        OkGo.post<String>(HttpConstant.SPECIFICATION).tag(this).params("goodsId", commodityId)
            .execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>?) {
                    val code = JSONObject(response!!.body()).getInt("code")
                    if (0 == code) {
                        //请求成功
                        val gsonFactBean =
                            Gson().fromJson(response.body(), SpecificationBean::class.java)
                        if (gsonFactBean.data.size > 0) {
                            //规格组数
                            var specificationIndex = 0
                            // Each spec option records the index of its group. specificationIndex
                            // ends equal to the number of groups, for example 2 for size and
                            // color.
                            for (i in gsonFactBean.data.indices) {
                                for (goodsSpecListBean in gsonFactBean.data[i].goodsSpecList) {
                                    goodsSpecListBean.parentPos = i
                                }
                                specificationIndex++
                            }
                            specificationPopupWindow.setNewData(
                                commodityId,
                                gsonFactBean,
                                commodityUrlStr,
                                commodityNowPrice,
                                commodityOldPrice,
                                commodityMaxCount,
                                specificationIndex
                            )
                            // Anchored at the bottom of the window through rvGoodsType, with the
                            // activity dimmed to 0.5 alpha while it is open.
                            specificationPopupWindow.showAtLocation(
                                rvGoodsType, Gravity.BOTTOM, 0, 0
                            )
                            OtherTool.setBackgroundAlpha(0.5f, activity)
                        }
                    } else {
                        // carId and specId come from the last cart entry of this goods, and
                        // commodityCount sums all its entries. An item not in the cart sends empty
                        // ids.
                        var carId = ""
                        var specId = ""
                        var commodityCount = 0
                        if (null != shopCartData) {
                            for (shopCartCountBean in shopCartData!!.data.shoppingList) {
                                if (TextUtils.equals(
                                        shopCartCountBean.goodsId,
                                        commodityId
                                    )
                                ) {
                                    carId = shopCartCountBean.cardId
                                    specId = shopCartCountBean.specId
                                    commodityCount += shopCartCountBean.num
                                }
                            }
                        }
                        // Warns only when the cart holds exactly the quota. For example, with
                        // quota 2 and 2 in the cart, the third unit triggers it.
                        if (commodityCount == mQuota && mQuota != 0) {
                            Toast.makeText(requireActivity(),
                                "折扣商品限购数量为:$mQuota, 超过后恢复原价", Toast.LENGTH_SHORT
                            ).show()
                        }
                        addShopCartApi(
                            commodityId,
                            carId,
                            1,
                            specId
                        )
                    }
                }
            })
    }


    /**
     * Adds count units. An empty carId creates a new entry, and a known one adds to that entry. On
     * success the host recalculates prices.
     */
    private fun addShopCartApi( commodityId: String, carId: String, count: Int,specStr : String) {
        OkGo.post<BaseBean>(HttpConstant.ADD_SHOP_CART).tag(this)
            .params("userId", userId)
            .params("merchandId", id)
            .params("goodsId", commodityId)
            .params("num", count)
            .params("specId", specStr)
            .params("carId", carId)
            .execute(object : JsonCallback<BaseBean>() {
                override fun onSuccess(response: Response<BaseBean>?) {
                    val baseBean = response!!.body()
                    if (baseBean.isSuccess) {
                        (activity as ShopDetailActivity).refreshPrice()
                    }
                }
            })
    }

    /**
     * Fetches this merchant's cart. Code 0 stores the parsed bean, and any other code clears it to
     * null, so the next goods load zeroes every count.
     */
    private fun shopCartApi() {
        OkGo.post<String>(HttpConstant.SHOP_CART).tag(this)
            .params("userId", userId)
            .params("merchandId", id)
            .execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>?) {
                    response?.isSuccessful
                    val code = JSONObject(response!!.body()).getInt("code")
                    shopCartData = if (0 == code) {
                        //请求成功
                        Gson().fromJson(response.body(), NearbyShopCartBean::class.java)
                    } else {
                        null
                    }
                    // getData runs immediately. The timer only reopens the gate after one second,
                    // and its disposable is kept so onDestroyView can cancel it.
                    if (canGetData) {
                        canGetData = false
                        Observable.timer(1000, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .doOnSubscribe {
                                addDisposable(
                                    it
                                )
                            }
                            .subscribe {
                                canGetData = true
                            }
                        getData()
                    }
                }

            })
    }

    /**
     * clear is used rather than dispose, so the same container stays usable if the view is
     * recreated.
     */
    private val mCompositeDisposable by lazy {
        CompositeDisposable()
    }

    internal fun addDisposable(disposable: Disposable) {
        mCompositeDisposable.add(disposable)
    }

    private fun dispose() {
        if (!mCompositeDisposable.isDisposed) {
            mCompositeDisposable.clear()
        }
        canGetData = true
    }

    /**
     * Fallback list copied into shops that arrive without their own fullSubMap.
     */
    fun setShopFullMap( fullSubMap: List<String>) {
        this.fullSubMap = fullSubMap
    }
    /**
     * Any Shop1 posted on EventBus starts settlement for that shop on the main thread.
     */
    @Subscribe(threadMode =  ThreadMode.MAIN)
    fun letGoSettlementBus(shop: Shop1) {
        goSettlement(shop)
    }
}
