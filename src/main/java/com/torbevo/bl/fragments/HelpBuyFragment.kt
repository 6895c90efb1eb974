/*
 * Builds a help-me-buy order form. The user picks a purchase category and one of three buying
 * ways, sets buy-from and delivery addresses, and either picks goods or describes them. The form
 * gets a server price quote before the order is placed and paid. Every selection writes into the
 * shared callOrderBody, and checkState is the hub each change calls: once a category and a way are
 * both chosen, it switches the form's sections for that way and asks getOrderPrice for a quote
 * when the way's inputs exist. The quote handler copies cost fields into callOrderBody and parks
 * toll and insurance amounts on view tags, and computeAllPrice adds those to the quoted total.
 * Placing the order validates the form, routes to login when no userId is stored, and otherwise
 * posts the body and opens the pay dialog.
 */
package com.torbevo.bl.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.GridLayoutManager
import android.widget.FrameLayout
import android.widget.Toast

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.screenHeight
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.adapters.BuyStyleAdapter
import com.torbevo.bl.adapters.ShopTypeAdapter
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.beans.Address
import com.torbevo.bl.beans.BuyStyle
import com.torbevo.bl.beans.CallOrderBody
import com.torbevo.bl.beans.Goods
import com.torbevo.bl.beans.Order
import com.torbevo.bl.beans.Shop
import com.torbevo.bl.beans.ShopType
import com.torbevo.bl.dialogs.PayDialog
import com.torbevo.bl.net.Api
import com.torbevo.bl.ui.ChooseGoodsActivity
import com.torbevo.bl.ui.ChooseShopListActivity
import com.torbevo.bl.ui.CostDetailActivity
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.SetAddressActivity
import com.torbevo.bl.ui.nearby.NearbySuccessfullyOrderedActivity
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.gyf.immersionbar.OnKeyboardListener
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.fragment_help_buy.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives keyboard show and hide callbacks through the parent HomeFragment, which registers it in
 * onFirstVisibleToUser and unregisters it in onDestroyView.
 */
class HelpBuyFragment : BaseFragment() , OnKeyboardListener {

    /**
     * Shop returned with the picked goods under request code 4; the goods screen is reopened for
     * this same shop.
     */
    private var chooseShop: Shop? = null
    /**
     * Sent as the "isUse" field of every price quote; it stays 0 unless code outside this class
     * sets it.
     */
    internal var isUse = 0
    /**
     * Buy-from address, null until one comes back under request code 0; way "1" neither quotes nor
     * orders without it.
     */
    private var mStartAddress: Address? = null
    /**
     * Delivery address, null until one comes back under request code 1, and reset to null by
     * onAddressChange; every way needs it before a quote is fetched or an order is placed.
     */
    private var mEndAddress: Address? = null

    /**
     * Read lazily because resources are reachable only once the fragment is attached; each entry
     * becomes one category in initData.
     */
    private val shopCategory by lazy { resources.getStringArray(R.array.shop_category) }

    private val mBuyTypes = arrayListOf<ShopType>()
    private val buyTypeAdapter by lazy { ShopTypeAdapter(mBuyTypes) }
    private val mBuyStyles = arrayListOf<BuyStyle>()
    private val buyStyleAdapter by lazy { BuyStyleAdapter(mBuyStyles) }
    /**
     * Id of the selected category, empty until the user taps one; checkState changes nothing while
     * this or buyStyle is empty.
     */
    private var buyType = ""
    /**
     * Id of the selected buying way, empty until chosen. With "0" the user picks goods from a
     * platform shop, "1" needs a buy-from address and a typed description, and "2" needs only a
     * description.
     */
    private var buyStyle = ""

    /**
     * One request body shared by the quote, coupon lookup, cost-detail screen and order creation;
     * selections and quote responses fill it field by field.
     */
    internal val callOrderBody by lazy { CallOrderBody() }
    /**
     * Goods picked on the shop and goods screens; only way "0" uses them.
     */
    private val mChooseGoods = arrayListOf<Goods>()    //选择商品


    /**
     * Wires every control once, when the page is first shown. Adapters and listeners are attached
     * before initData fills both pickers, and the fixed order fields are set before any quote can
     * be requested.
     */
    override fun onFirstVisibleToUser() {

        // Converts 5dp to pixels to lift the cards; the bottom bar gets 6dp so it sits above them.
        ViewCompat.setElevation(flBuyType, requireActivity().dip(5).toFloat())
        ViewCompat.setElevation(llGoodsInfo, requireActivity().dip(5).toFloat())
        ViewCompat.setElevation(rlHelpDetailLayout, requireActivity().dip(5).toFloat())
        ViewCompat.setElevation(flAddressInfo, requireActivity().dip(5).toFloat())
        ViewCompat.setElevation(rlBottom, requireActivity().dip(6).toFloat())
        (parentFragment as? HomeFragment)?.addKeyboardListener(this)

        // Starts the delivery line from the app-wide location and clears any end address, so no
        // quote is fetched until the user picks one.
        onAddressChange()

        mRvBuyType.setHasFixedSize(true)
        mRvBuyType.isNestedScrollingEnabled = false
        val layoutManager = FlexboxLayoutManager(requireContext(), FlexDirection.COLUMN)
        mRvBuyType.layoutManager=layoutManager
        mRvBuyType.adapter=buyTypeAdapter
        // Single selection of a category. The tapped item becomes the only selected one, and its
        // id goes into both buyType and callOrderBody.buyType.
        buyTypeAdapter.setOnItemClickListener { adapter, view, position ->
            val buyType = mBuyTypes[position]
            // Re-tapping the current category returns early, so already picked goods are not
            // wiped.
            if (buyType.isSelected) {
                return@setOnItemClickListener
            }
            // Only a reminder: the selection still proceeds when no way has been chosen yet, and
            // checkState then waits for the way.
            if (this@HelpBuyFragment.buyStyle.isEmpty()) {
                Toast.makeText(
                    requireActivity(),
                    "请选择购买方式", Toast.LENGTH_SHORT
                ).show()
            }
            // Clears the previous selection so at most one category is marked.
            for (item in mBuyTypes) {
                if (item.isSelected) {
                    item.isSelected = false
                }
            }
            buyType.isSelected = true
            this@HelpBuyFragment.buyType = buyType.id
            callOrderBody.buyType = this@HelpBuyFragment.buyType
            buyTypeAdapter.notifyDataSetChanged()

            // Goods were picked from a shop list filtered by the previous category, so they are
            // dropped together with the merchant, the start coordinates taken from that shop, the
            // goods total, the serialized records and the summary text.
            mChooseGoods.clear()
            callOrderBody.merchantId = ""
            callOrderBody.startLatitude=0.0
            callOrderBody.startLongitude=0.0
            callOrderBody.goodsAmount=0.0
            callOrderBody.merchantSellRecords=""

            tvGoodsInfo1.text=""

            // 获取发单费用
            checkState()
        }

        mRvBuyStyle.setHasFixedSize(true)
        mRvBuyStyle.isNestedScrollingEnabled = false
        mRvBuyStyle.layoutManager = GridLayoutManager(requireContext(), 3)
        mRvBuyStyle.adapter = buyStyleAdapter
        // Same single-selection rule for the buying way. Goods are kept here, and checkState
        // reshapes the form for the new way.
        buyStyleAdapter.setOnItemClickListener { adapter, view, position ->
            val buyStyle = mBuyStyles[position]
            if (buyStyle.isSelected) {
                return@setOnItemClickListener
            }
            // Only a reminder, like the category check above; the way is still selected.
            if (this@HelpBuyFragment.buyType.isEmpty()) {
                Toast.makeText(
                    requireActivity(),
                    "请选择购买类型", Toast.LENGTH_SHORT
                ).show()
            }
            for (item in mBuyStyles) {
                if (item.isSelected) {
                    item.isSelected = false
                }
            }
            buyStyle.isSelected = true
            this@HelpBuyFragment.buyStyle = buyStyle.id
            callOrderBody.buyWay = this@HelpBuyFragment.buyStyle
            buyStyleAdapter.notifyDataSetChanged()

            // 获取发单费用
            checkState()
        }

        // Both address shortcuts open the same common-address dialog.
        tvUsualAddress.setOnClickListener {
            ChooseUsualAddressDialog.show(childFragmentManager)
        }

        tvUsualAddress1.setOnClickListener {
            ChooseUsualAddressDialog.show(childFragmentManager)
        }

        // Opens the address editor with request code 0 and type 1. The current buy-from address is
        // passed when one exists so it can be edited; the result is handled in onActivityResult.
        rlStart.setOnClickListener {
            if(mStartAddress!=null){
                startActivityForResult(
                    requireActivity().intentFor<SetAddressActivity>("type" to 1, "title" to "买货地址","data" to  mStartAddress), 0)
            }else{
                startActivityForResult(
                    requireActivity().intentFor<SetAddressActivity>("type" to 1, "title" to "买货地址"), 0)

            }

        }

        // Delivery address editor, with request code 1, prefilled when an end address exists.
        rlEnd.setOnClickListener {
            if(mEndAddress!=null){
                startActivityForResult(
                    requireActivity().intentFor<SetAddressActivity>("title" to "收货地址","data" to mEndAddress), 1
                )
            }else{
                startActivityForResult(
                    requireActivity().intentFor<SetAddressActivity>("title" to "收货地址"), 1
                )
            }
        }

        // 商品信息
        llGoodsInfo.setOnClickListener {
            // With no goods yet, opens the shop list for the selected category under request code
            // 4, and does nothing if no category is selected. With goods, reopens the goods screen
            // for the same shop; that screen is started without a result, so returning from it
            // leaves mChooseGoods unchanged.
            if (mChooseGoods.isEmpty()){
                val mBuyType =mBuyTypes.firstOrNull { it.isSelected }
                if (mBuyType!=null){
                    startActivityForResult(requireActivity().intentFor<ChooseShopListActivity>("shopType" to mBuyType),4)
                }
            }else{
                chooseShop?.let { shop ->
                    requireActivity().startActivity<ChooseGoodsActivity>("data" to mChooseGoods, "shop" to shop)
                }

            }
        }

        // Opens the time picker as a child dialog.
        tvTime.setOnClickListener {
            TimePickerDialog.show(childFragmentManager)
        }

        //选择优惠券
        tvCouponPrice.setOnClickListener {
            // Passes the current route, way and goods total to the coupon calculator. The "3"
            // argument is passed unexplained, and absent start coordinates go in as null.
            val fragment = findOrCreateFragment<OptimumBenefitFragment>(childFragmentManager)
            fragment.arguments = Bundle().apply {
                putSerializable("data", CouponInfo("3",mStartAddress?.latitude,mStartAddress?.longitude,callOrderBody.endLatitude,callOrderBody.endLongitude,
                    callOrderBody.buyWay,callOrderBody.goodsAmount))
            }
            // Skips show when the fragment is already added, which avoids adding the same dialog
            // twice on quick repeated taps.
            if (!fragment.isAdded) {
                fragment.show(childFragmentManager, "计算最优惠券")
            }
        }

        // Hands the whole current body to the cost-detail screen.
        tvPriceDetail.setOnClickListener {
            requireActivity().startActivity<CostDetailActivity>("data" to callOrderBody)
        }

        // Validates in a fixed order and stops at the first failure with a toast. Ways "1" and "2"
        // need a goods description, way "1" needs a buy-from address, every way needs a delivery
        // address, way "0" needs picked goods, and ways "1" and "2" need a numeric estimate.
        tvCreateOrder.setOnClickListener {
            if(buyStyle == "1"||buyStyle == "2") {
                val etGoodsInfo =  etGoodsInfo.text.toString().trim()
                if (etGoodsInfo.isEmpty()) {
                    Toast.makeText(
                        requireActivity(),
                        "请输入您想要购买的商品信息", Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
                callOrderBody.content=etGoodsInfo
            }


            // Only way "1" buys at a user-given place, so only it requires mStartAddress.
            if(buyStyle == "1"){
                // 购买方式为指定地点
                if (mStartAddress==null) {
                    Toast.makeText(
                        requireActivity(),
                        "请完善指定地点信息", Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
            }

            if (mEndAddress==null) {
                Toast.makeText(
                    requireActivity(),
                    "请完善收货地点信息", Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            // Way "0" orders the picked goods, so an empty pick list blocks it.
            if(buyStyle == "0"){
                if(mChooseGoods.isEmpty()){
                    Toast.makeText(
                        requireActivity(),
                        "请选择购买商品", Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
            }

            if(buyStyle == "1"||buyStyle == "2") {
                val etGoodsPrice = etGoodsPrice.text.toString().trim()
                if (etGoodsPrice.isEmpty()) {
                    Toast.makeText(
                        requireActivity(),
                        "请输入商品预估费用", Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
                // The estimate must parse as a number: "12.5" becomes 12.5, while text with a
                // unit, such as "12元", throws, shows the format toast and sends nothing.
                try {
                    callOrderBody.estimatedCost = etGoodsPrice.toDouble()
                } catch (ex: Exception) {
                    Toast.makeText(
                        requireActivity(),
                        "商品预估费用格式不正确", Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
            }
            // Without a stored userId, login is started under request code 22; coming back only
            // refreshes the quote, so the user taps create again to place the order.
            val userInfo = MMKV.defaultMMKV().decodeString("userId")
            if (userInfo.isNullOrEmpty()) {
                startActivityForResult(requireActivity().intentFor<LoginActivity>(), 22)
            } else {
                createOrder()
            }

        }
        // Fixed before any quote: orderType goes out as "orderType" in every quote and inside the
        // body posted by createOrder.
        callOrderBody.orderType = 2

        callOrderBody.helpeTime="1"

        // Assigning flags replaces all paint flags with strike-through alone, which is why
        // anti-aliasing is switched back on in the next line.
        tvDeliveryPrice2.paint.flags=Paint.STRIKE_THRU_TEXT_FLAG
        tvDeliveryPrice2.paint.isAntiAlias=true
        initData()
    }

    /**
     * Rebuilds both pickers from scratch, so calling it again does not duplicate items.
     */
    private fun initData() {
        // One type per shop category, ids 0..n-1, then "其他" with id n.
        mBuyTypes.clear()
        // Category ids are the string indexes "0".."n-1", and the extra entry takes id "n"; the
        // sort below depends on these ids parsing as integers.
        shopCategory.forEachIndexed { index, name -> mBuyTypes.add(ShopType("$index", name, "", 0)) }
        mBuyTypes.add(ShopType("${shopCategory.size}", "其他", "", 0))
        val count= shopCategory.size + 1
        // span is count divided by two, rounded up.
        val span=if (count%2==0) count/2 else count/2+1
        // Interleaves the first and second halves by id. For 6 categories span is 3, the keys for
        // ids 0..5 are 0,2,4,1,3,5, and the order is 0,3,1,4,2,5. For 5 categories span is 3, and
        // the order is 0,3,1,4,2.
        mBuyTypes.sortBy { (it.id.toInt()) % span * 2 + (it.id.toInt()) / span }
        buyTypeAdapter.notifyDataSetChanged()

        // The three ways are fixed; their ids "0", "1" and "2" are the values compared against
        // buyStyle throughout this class.
        mBuyStyles.clear()
        mBuyStyles.add(BuyStyle("0", "指定平\n台商家"))
        mBuyStyles.add(BuyStyle("1", "指定地点\n周围商家"))
        mBuyStyles.add(BuyStyle("2", "帮手就\n近购买"))
        buyStyleAdapter.notifyDataSetChanged()
    }

    /**
     * 获取发单费用
     */
    internal fun  checkState(){
        // Hides the distance tip first; only the else branch for way "2" shows it again.
        tvDistanceTips.gone()
        // Nothing else changes until both a category and a way are chosen. After that, every call
        // resizes the scroll area, shows the address card, switches sections by way, and requests
        // a quote once that way's inputs exist.
        if (buyType.isNotEmpty() && buyStyle.isNotEmpty()) {
            // Defaults to the screen height minus 72dp; inside HomeFragment the parent's computed
            // height minus 52dp is used instead.
            var viewHeight = screenHeight() - requireActivity().dip(72)
            if(parentFragment is HomeFragment){
                viewHeight = (parentFragment as HomeFragment).calScrollViewHeight()
                viewHeight-=requireActivity().dip(52)
            }
            scrollView.layoutParams.height=viewHeight
            scrollView.requestLayout()

            flAddressInfo.visible()
            rlPricePredict.gone()
            rlGoodsPrice.visible()
            when (buyStyle) {
                "0" -> {
                    rlStart.gone()
                    tvGoodsTip.gone()
                    etGoodsInfo.gone()
                    llGoodsInfo.visible()
                    rlHelpDetailLayout.gone()

                    // Way "0" quotes only with both a delivery address and picked goods; otherwise
                    // the scroll area shrinks to a fixed 380dp and the cost details stay hidden.
                    if (mEndAddress != null && mChooseGoods.isNotEmpty()) {
                        rlHelpDetailLayout.visible()
                        getOrderPrice()
                    }
                    else
                    {
                        scrollView.layoutParams.height=requireActivity().dip(380)
                        scrollView.requestLayout()
                    }
                }
                "1" -> {
                    rlStart.visible()
                    tvGoodsTip.visible()
                    etGoodsInfo.visible()
                    rlPricePredict.visible()
                    llGoodsInfo.gone()
                    rlGoodsPrice.gone()
                    rlHelpDetailLayout.visible()

                    // Way "1" needs both addresses before quoting, because the buy-from
                    // coordinates go into the request.
                    if (mStartAddress != null && mEndAddress != null) {
                        getOrderPrice()
                    }
                }
                else -> {
                    rlStart.gone()
                    tvGoodsTip.visible()
                    etGoodsInfo.visible()
                    rlPricePredict.visible()
                    llGoodsInfo.gone()
                    rlGoodsPrice.gone()
                    tvDistanceTips.visible()
                    rlHelpDetailLayout.visible()
                    // Way "2" sends no start point, so a delivery address alone is enough to
                    // quote.
                    if (mEndAddress != null) {
                        getOrderPrice()
                    }
                }
            }
            // Shows the bottom pay bar, hides the main activity's tab bar when present, and lets
            // the parent HomeFragment react.
            rlBottom.visible()
            (activity as? MainActivity)?.hideBottomTab()
            (parentFragment as? HomeFragment)?.confirmCall()

        }
    }


    /**
     * Copies the buy-from address into the body and the two summary lines, with null contact
     * fields stored as empty strings. userCouponId is cleared so the next quote and any order are
     * sent without the coupon chosen for the old route.
     */
    internal fun setStartAddressInfo(aData: Address) {
        mStartAddress = aData
        callOrderBody.startAddress = aData.locationStr
        callOrderBody.startAddressDetail = aData.detailedAddress?:""
        tvStartAddress.text = StringBuilder().append(aData.locationStr).append(aData.detailedAddress)
            .toString()
        tvStartDetail.text = StringBuilder().append(aData.name).append(" ")
            .append(aData.telephoneNumber).toString()
        callOrderBody.startTelephoneNumber = aData.telephoneNumber?:""
        callOrderBody.startContactPerson = aData.name?:""
        callOrderBody.startLatitude = aData.latitude
        callOrderBody.startLongitude = aData.longitude
        callOrderBody.userCouponId=""
    }


    /**
     * Mirrors setStartAddressInfo for the delivery side, and likewise drops the chosen coupon.
     */
    internal fun setEndAddressInfo(aData: Address) {
        mEndAddress = aData
        callOrderBody.endAddress = aData.locationStr
        callOrderBody.endAddressDetail = aData.detailedAddress?:""
        tvEndAddress.text = StringBuilder().append(aData.locationStr).append(aData.detailedAddress)
            .toString()
        tvEndDetail.text = StringBuilder().append(aData.name).append(" ")
            .append(aData.telephoneNumber).toString()
        callOrderBody.endTelephoneNumber = aData.telephoneNumber?:""
        callOrderBody.endContactPerson = aData.name?:""
        callOrderBody.endLatitude = aData.latitude
        callOrderBody.endLongitude = aData.longitude
        callOrderBody.userCouponId=""
    }

    /**
     * Results are handled only when they come back RESULT_OK, and each request code ends in
     * checkState so the form and quote follow the new data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode==4&&data!=null){//选择商品回调
                // The shop's id becomes the merchant, and its coordinates, or 0.0 when absent,
                // become the start point quoted for way "0".
                val shop=data.getParcelableExtra<Shop>("shop") as Shop
                chooseShop=shop
                val list = data.getParcelableArrayListExtra<Goods>("goods")
                callOrderBody.merchantId = shop.id
                callOrderBody.startLatitude = shop.latitude?:0.0
                callOrderBody.startLongitude = shop.longitude?:0.0

                mChooseGoods.clear()
                mChooseGoods.addAll(list)
                if (mChooseGoods.isNotEmpty()){
                    tvGoodsInfo1.text="${mChooseGoods[0].name}等"+"${mChooseGoods.size}件商品"
                }else{
                    tvGoodsInfo1.text=""
                }
                // Sums count times unit price over the picked goods, for example 2 × 3.5 + 1 × 4.0
                // = 11.0, and serializes each item's toMap into one JSON array string for
                // merchantSellRecords.
                var money: Double = 0.0
                val mArray = JSONArray()
                mChooseGoods.forEach {
                    money += it.count * it.goodsPrice

                    val toMap = it.toMap()
                    val mJSONObject = JSONObject(toMap)
                    mArray.put(mJSONObject)
                }
                callOrderBody.goodsAmount=money
                val string = mArray.toString()
                callOrderBody.merchantSellRecords = string
                checkState()

            } else if (requestCode == 0 && data != null) {
                setStartAddressInfo(data.getSerializableExtra("data") as Address)
                checkState()
            } else if (requestCode == 1 && data != null) {
                setEndAddressInfo(data.getSerializableExtra("data") as Address)
                checkState()
            } else if (requestCode == 22) {
                checkState()
            }
        }
    }


    /**
     * Requests a price quote for the current selections. The dialog shown first is passed to
     * RequestCallback, so this fragment serves as both the callback's owner and its loading host.
     */
    internal fun getOrderPrice() {
        showDialog()
        val userInfo = MMKV.defaultMMKV().decodeString("userId")
        // Fields sent for every way; goodsAmount is 0.0 unless way "0" goods were picked.
        val map = mutableMapOf(
            "orderType" to callOrderBody.orderType.toString(),
            "endLatitude" to callOrderBody.endLatitude.toString(),
            "endLongitude" to callOrderBody.endLongitude.toString(),
            "buyWay" to buyStyle,
            "goodsAmount" to callOrderBody.goodsAmount.format(),
            "isUse" to isUse.toString()
        )

        // Way "0" adds the merchant, the serialized goods and the shop's coordinates; way "1" adds
        // only the buy-from coordinates; way "2" sends no start point.
        if (buyStyle == "0") {//指定平台商家
            map["merchantSellRecords"] = callOrderBody.merchantSellRecords
            map["startLatitude"] = callOrderBody.startLatitude.toString()
            map["startLongitude"] = callOrderBody.startLongitude.toString()
            map["merchantId"] = callOrderBody.merchantId
        } else if (buyStyle == "1") {
            map["startLatitude"] = callOrderBody.startLatitude.toString()
            map["startLongitude"] = callOrderBody.startLongitude.toString()
        }

        // userId and userCouponId are added only when non-empty, so a guest or a coupon-less quote
        // omits them.
        if (!userInfo.isNullOrEmpty()) {
            map["userId"] = userInfo
        }
        if(!callOrderBody.userCouponId.isNullOrEmpty()){
            map["userCouponId"]=callOrderBody.userCouponId
        }
        Api.get().post("user/orderRecord/getOrderPrice", map)
            .defaultScheduler()
            .subscribe(object :
                RequestCallback<String>(true, this@HelpBuyFragment, this@HelpBuyFragment) {
                // Fills the cost panel from the response's "data" object and copies the amounts
                // into callOrderBody for ordering.
                override fun onResponseSuccess(result: String) {
                    rlHelpDetailLayout.visible()
                    val json = LEJson(result)
                    tvnumber1.text = StringBuilder().append("共")
                        .append(formatFourKeep(json.getJSONObject("data").optInt("distance")))
                        .append("公里")
                    tvDistance.text = StringBuilder().append("距离")
                        .append(formatWeight(json.getJSONObject("data").optString("distance")))
                        .append("米")
                    // The distance is read as an integer and stored on the body as a double.
                    callOrderBody.distance=json.getJSONObject("data").optInt("distance").toDouble()
                    tvDeliveryPrice.text = StringBuilder().append("¥")
                        .append(format(json.getJSONObject("data").optString("distributionCost")))

                    // Keeps the original cost on the view tag, while the text shows the
                    // distribution cost.
                    tvDeliveryPrice.tag=json.getJSONObject("data").optString("originalCost")
                    tvTime2.text = json.getJSONObject("data").optString("deliveryTime")
                    tvWeightPrice.text = StringBuilder().append("¥")
                        .append(format(json.getJSONObject("data").optString("goodsCost")))

                    // Way "0" shows the picked goods total; ways "1" and "2" show the
                    // estimatedCost currently on the body under a different label.
                    tvGoodsPrice2.text = StringBuilder().append("¥")
                        .append(callOrderBody.goodsAmount.format())
                    tvGoodsLabel.text="商品费用："
                    if(buyStyle == "1"||buyStyle == "2") {
                        tvGoodsPrice2.text = StringBuilder().append("¥")
                            .append(callOrderBody.estimatedCost.format())
                        tvGoodsLabel.text="预估费用："
                    }

                    var packageCost = json.getJSONObject("data").optString("packageCost")//打包费用
                    //圾垃回收优惠
                    var trashRecyclingPreferential=json.getJSONObject("data").optString("trashRecyclingPreferential")
                    if(trashRecyclingPreferential!=null){
                        tvTrashRecyclingPreferential.visible()
                        tvTrashRecyclingPreferential.text=StringBuilder().append("快递垃圾回收优惠：-").append(format(trashRecyclingPreferential))
                    }else{
                        tvTrashRecyclingPreferential.gone()
                    }
                    //平台优惠券
                    var platCoupons=json.getJSONObject("data").optString("preferentialCost")
                    // The platform coupon line is hidden only when the value is exactly "0".
                    if(platCoupons!="0"){
                        tvPlatCoupons.visible()
                        tvPlatCoupons.text=StringBuilder().append("平台优惠券：-").append(format(platCoupons))
                    }else{
                        tvPlatCoupons.gone()
                    }
                    //红包
                    callOrderBody.redPackage=json.getJSONObject("data").optString("redPackage")
                    if (callOrderBody.redPackage!="0"){
                        tvRedEnvelope.visible()
                        tvRedEnvelope.text=StringBuilder().append("红包：-").append(callOrderBody.redPackage)
                    }else{
                        tvRedEnvelope.gone()
                    }


                    //通行费用
                    val tollStation=json.getJSONObject("data").optJSONObject("tollStation")
                    // Without a tollStation object, no toll line is shown and no fare is added to
                    // the total.
                    if(tollStation!=null){
                        tvTollStation.visible()
                        val route=tollStation.optString("route")
                        val fares=tollStation.optString("fares")
                        // The fares stay on the tag even when the route is empty and the line
                        // reads no-toll, so computeAllPrice still adds them.
                        tvTollStation.tag=fares
                        if(route!=null&&route.isNotEmpty()){

                            var increase_distance=tollStation.optString("increase_distance")
                            tvTollStation.text="超出"+increase_distance+"km路线费用,途经："+route+"("+fares+"元)"
                        }else{
                            tvTollStation.text="暂无通行费"
                        }
                    }else{
                        // Clears the previous quote's fares so they are not added to this total.
                        tvTollStation.tag=null
                        tvTollStation.gone()
                    }

                    // Compared as text, so only the exact string "0.00" hides the packing fee.
                    if (packageCost != "0.00") {
                        tvPackageCost.visible()
                        tvPackageCost.text = "打包费用：¥" + format(packageCost)
                    } else {
                        tvPackageCost.gone()
                    }

                    //保险费用
                    val insuranceDetail=json.getJSONObject("data").optJSONObject("insuranceDetail")
                    if(insuranceDetail!=null){

                        var insufer=insuranceDetail.optBoolean("insufer")
                        if(insufer){
                            val insuranceCost=insuranceDetail.optString("insuranceCost")
                            var type=insuranceDetail.optInt("type")
                            // For type 1, the text shows the raw cost, but the tag used in the
                            // total is raised to at least 1: "0.5" shows ¥0.5 and adds 1.0. A
                            // non-numeric cost leaves the tag null, and 0 is added.
                            if(type==1){
                                var newInsuranceCost = insuranceCost.toDoubleOrNull()
                                if ((newInsuranceCost!=null) && newInsuranceCost < 1){
                                    newInsuranceCost = 1.0
                                }
                                tvBaoJiaPrice.text = "¥"+ insuranceCost+"（保额100元）"
                                tvBaoJiaPrice.tag=newInsuranceCost
                            }else{
                                tvBaoJiaPrice.text = "¥"+ insuranceCost+"（保额999个海螺币 或 等额现金）"
                                tvBaoJiaPrice.tag=insuranceCost
                            }

                            // The insurance row's visibility decides whether computeAllPrice
                            // includes its tag.
                            llBaoJiaPrice.visible()
                        }else{
                            llBaoJiaPrice.gone()
                        }
                    }else{
                        llBaoJiaPrice.gone()
                    }

                    // Stores the quoted amounts on the body so the detail screen and addOrder
                    // receive them.
                    callOrderBody.shipPayValue = json.getJSONObject("data").optString("shipPayValue")  //运费
                    callOrderBody.commodityTotal =
                        json.getJSONObject("data").optString("commodityTotal")  //件数
                    callOrderBody.deliveryTime =json.getJSONObject("data").optString("deliveryTime")  //派送时间
                    callOrderBody.deliveryCost = json.getJSONObject("data").optString("distributionCost")  //配送费用
                    callOrderBody.weightCost =json.getJSONObject("data").optDouble("goodsCost", 0.0)
                    callOrderBody.totalPrice =json.getJSONObject("data").optDouble("totalPrice", 0.0)
                    callOrderBody.packageCost =json.getJSONObject("data").optString("packageCost")
                    callOrderBody.preferentialCost=json.getJSONObject("data").optString("preferentialCost")
                    // Must run after the toll tag and the insurance visibility above are updated,
                    // since computeAllPrice reads both.
                    val price = computeAllPrice()
                    tvPayPrice.text = price.first

                    // The numeric total stays on the label's tag next to the shown text.
                    tvWageLabel.tag = price.second
                    callOrderBody.trashRecyclingPreferential=trashRecyclingPreferential?:"0"
                    callOrderBody.tollStationCost=tollStation?.optString("fares")?:"0"

                }

                override fun onResponseFail(code: Int, errMsg: String) {
                    Toast.makeText(requireActivity(), errMsg, Toast.LENGTH_SHORT).show()
                }

            })
    }

    /**
     * The payable total: the quoted totalPrice plus the toll fares and the insurance kept on the
     * views' tags; it becomes the order's paymentPrice. Gives the text shown and the amount.
     */
    internal fun computeAllPrice(): Pair<CharSequence, Any?> {
        // Adds the quoted totalPrice, the toll tag, and the insurance tag only while its row is
        // visible; tags that don't parse count as 0. For example, 20.0 + "5" + 1.0 gives 26.0.
        val total = callOrderBody.totalPrice +
                (tvTollStation.tag?.toString()?.toDoubleOrNull() ?: 0.0) +
                (if (llBaoJiaPrice.visibility == android.view.View.VISIBLE) tvBaoJiaPrice.tag?.toString()?.toDoubleOrNull() ?: 0.0 else 0.0)
        // The sum becomes the order's paymentPrice, so the paid amount includes the toll and
        // insurance.
        callOrderBody.paymentPrice = total
        return Pair("¥" + total.format(), total)
    }

    /**
     * Sends the whole body, with the stored userId or an empty string, and opens payment for the
     * returned order.
     */
    private fun createOrder() {
        showDialog()
        val userInfo = MMKV.defaultMMKV().decodeString("userId")
        callOrderBody.userId = userInfo ?: ""
        val toMap = callOrderBody.toMap()
        Api.get().post("user/orderRecord/addOrder", toMap)
            .defaultScheduler()
            .subscribe(object :
                RequestCallback<Order>(true, this@HelpBuyFragment, this@HelpBuyFragment) {
                override fun onResponseSuccess(result: Order) {
                    showPayDialog(result)
                }

                override fun onResponseFail(code: Int, errMsg: String) {
                    Toast.makeText(requireActivity(), errMsg, Toast.LENGTH_SHORT).show()
                }

            })
    }

    /**
     * Opens payment for the created order. A result of 1 resets the main screen and opens the
     * success page with the merchant id, order id and full flag; other results do nothing here.
     */
    internal fun showPayDialog(aData: Order) {
        val dialog =PayDialog()
        dialog.withArguments("data" to aData)
        dialog.setDialogListener{dialog,mResult->
            if (dialog== 1) {
                (activity as? MainActivity)?.resetUI()
                requireActivity().startActivity<NearbySuccessfullyOrderedActivity>(
                    "BUSINESS_ID" to aData.merchantId,
                    "ORDER_ID" to aData.id,
                    "FULL" to aData.full
                )

            }
        }
        dialog.show(childFragmentManager, "pay")
    }

    /**
     * 重置收货地址显示
     */
    fun onAddressChange() {
        // Shows the app-wide location address when one exists, or else the stored place name. The
        // contact line and mEndAddress are cleared, so checkState won't quote until a delivery
        // address is picked again.
        if (MApplication.addressInfo != null) {
            tvEndAddress.text = MApplication.addressInfo?.locationAddress
        } else {
            tvEndAddress.text = MApplication.poiName
        }
        tvEndDetail.text = ""
        mEndAddress=null
    }


    override fun onKeyboardChange(isPopup: Boolean, keyboardHeight: Int) {
        // While the estimate field has focus under an open keyboard, scrolls to its window y
        // position plus 40dp.
        if (isPopup && etGoodsPrice.isFocused) {
            var location = IntArray(2)
            etGoodsPrice.getLocationInWindow(location)
            val y:Int= location[1] +requireActivity().dip(40)
            scrollView.smoothScrollTo(0, y)
        }
        // Way "0" re-runs checkState, which resizes and may re-quote. Other ways fit the scroll
        // area to the visible window frame minus 44dp and 52dp.
        if (activity is BaseActivity) {
            val rootView = (activity as BaseActivity).findViewById<FrameLayout>(android.R.id.content)
            val content = rootView.getChildAt(0)
            val rect = Rect()
            content.getWindowVisibleDisplayFrame(rect)
            // 当前可见高度
            if(buyStyle=="0"){
                checkState()
            }else{
                scrollView.layoutParams.height=(rect.bottom-rect.top)-requireActivity().dip(44)-requireActivity().dip(52)
                scrollView.requestLayout()
            }
        }
    }

    /**
     * Unregisters the keyboard listener added in onFirstVisibleToUser, before the base class tears
     * the view down.
     */
    override fun onDestroyView() {
        (parentFragment as? HomeFragment)?.removeKeyboardListener(this)
        super.onDestroyView()
    }

    /**
     * Layout this base fragment inflates.
     */
    override fun contentViewId(): Int {
        return R.layout.fragment_help_buy
    }

    /**
     * Opts out of the base class's immersion-bar handling for this page.
     */
    override fun useImmersionBar(): Boolean {
        return false
    }
}
