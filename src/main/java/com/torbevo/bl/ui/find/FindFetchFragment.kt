/*
 * Runs an order form in which a pickup address, a delivery address, goods details, a time, a
 * coupon and two paid extras are gathered into the single callOrderBody. Most edits call
 * getOrderPrice, which fetches a server quote and stores the outcome in canPlaceAnOrder and
 * errorMessage. The submit button checks both of those before it sends anything. On submit, when
 * the chosen time is still "1", the fragment first asks a route-planning endpoint for an estimated
 * time. Otherwise it creates the order directly, and on success it opens a payment dialog. Both
 * addresses are saved to MMKV under keys that begin with "bwq_", and init reads those keys back.
 */
package com.torbevo.bl.ui.find

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.base.AppMode
import com.torbevo.bl.base.BaseFragment
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.Address
import com.torbevo.bl.beans.CallOrderBody
import com.torbevo.bl.beans.GoodsType
import com.torbevo.bl.beans.Order
import com.torbevo.bl.beans.discover.RidePlanBean
import com.torbevo.bl.beans.find.FindCalculateThePriceBean
import com.torbevo.bl.beans.find.FindUphillBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.dialogs.ChooseCouponDialog
import com.torbevo.bl.dialogs.ChooseTimeDialog
import com.torbevo.bl.dialogs.DeliveryGoodsInfoDialog
import com.torbevo.bl.dialogs.PayDialog
import com.torbevo.bl.dialogs.UsuallyAddressDialog
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.CostDetailActivity
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.nearby.NearbySuccessfullyOrderedActivity
import com.torbevo.bl.ui.user.OrderDetailActivity
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.support.v4.intentFor
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONArray

/**
 * Also implements RequestHelper, but all three of its callbacks at the end of the class are left
 * empty.
 */
class FindFetchFragment : BaseFragment(), View.OnClickListener,RequestHelper {
    /**
     * Every dialog and network callback reads and writes this one instance. It is also passed as
     * the "data" argument to the coupon screen, the goods screen and the cost-detail screen.
     */
    private val callOrderBody: CallOrderBody by lazy { CallOrderBody() }
    companion object {
        /**
         * Only stores the raw string under "DATA". It is parsed later in initData, so a string
         * that is not a JSON array fails in init rather than here.
         */
        fun newInstance(data: String): FindFetchFragment {
            val fragment = FindFetchFragment()
            val bundle = Bundle()
            bundle.putString("DATA", data)
            fragment.arguments = bundle
            return fragment
        }

    }

    /**
     * 发现数据
     */
    private val data: String? by lazy { arguments!!.getString("DATA") }


    /**
     * Both addresses stay null until an address comes back. When one is set, it is sent to the
     * address editor for editing, and submit is refused while either one is null.
     */
    private var mStartAddress: Address? = null
    private var mEndAddress: Address? = null
    /**
     * Each switch flag decides whether its fee is shown and whether the quote sends it as 1 or 0.
     * feeSl goes with isUpFloor and feeSs goes with isUpMouth.
     */
    private var switchOnSl: Boolean = false//true 开
    private var switchOnSs: Boolean = false
    /**
     * Filled by getUphillApi. Until that succeeds they stay 0.0, so turning a switch on shows
     * "¥0.00". After a fee of 5.0 arrives, it shows "¥5.00".
     */
    private var feeSl: Double = 0.0
    private var feeSs: Double = 0.0
    /**
     * Set to 0 when a coupon is chosen and to 1 when the coupon is cleared. It is sent as the
     * isUse quote parameter and copied into callOrderBody on submit.
     */
    private var isUse: Int = 0
    /**
     * Only the getOrderPrice callbacks write these. The flag stays false until a quote succeeds,
     * and while it is false submit shows errorMessage instead of ordering.
     */
    private var canPlaceAnOrder=false
    private var errorMessage = ""
    /**
     * Holds the value the time dialog returned, and "1" is the default. It is kept apart from
     * callOrderBody.helpeTime because calculateEstimatedDeliveryTime overwrites that field, while
     * this one still decides the submit branch.
     */
    private var helpeTime = "1"

    /**
     * Filled once by initData and handed to the goods dialog as its list of types.
     */
    private val wpxxDataArr = ArrayList<GoodsType>()

    /**
     * Layout that holds every view id looked up below with view!!.
     */
    override fun initFragmentLayout(): Int? {
        return R.layout.find_fetch_fragment
    }

    /**
     * 创建订单防止重复点击
     */
    private var canCreateOrder = true

    /**
     * initData and onAddressChange run first, and onAddressChange needs view to exist already.
     * Then the body gets orderType 3, time "1" and isUse 0. getUphillApi runs while startLatitude
     * is still 0, so it uses the app-wide location.
     */
    override fun init() {

        initData()

        onAddressChange()


        callOrderBody.orderType = 3
        callOrderBody.helpeTime = "1"
        callOrderBody.isUse = isUse

        getUphillApi()

        // A non-empty saved telephone is treated as the sign that setStartAddressInfo stored a
        // start address. The saved coordinates default to 0.0 when their keys are missing.
        val startAddressTel = MMKV.defaultMMKV().decodeString("bwq_start_address_telephone", "")
        if (!TextUtils.isEmpty(startAddressTel)) {
            val address = Address()
            address.name = MMKV.defaultMMKV().decodeString("bwq_start_address_name", "")
            address.detailedAddress = MMKV.defaultMMKV().decodeString("bwq_start_address_detailed", "")
            address.locationAddress = MMKV.defaultMMKV().decodeString("bwq_start_address_location", "")
            address.telephoneNumber = startAddressTel
            address.latitude = MMKV.defaultMMKV().decodeDouble("bwq_start_latitude", 0.toDouble())
            address.longitude = MMKV.defaultMMKV().decodeDouble("bwq_start_longitude", 0.toDouble())
        }

        // Same read as above, using the end-address keys that setEndAddressInfo writes.
        val endAddressTel = MMKV.defaultMMKV().decodeString("bwq_end_address_telephone", "")
        if (!TextUtils.isEmpty(endAddressTel)) {
            val address = Address()
            address.name = MMKV.defaultMMKV().decodeString("bwq_end_address_name", "")
            address.detailedAddress = MMKV.defaultMMKV().decodeString("bwq_end_address_detailed", "")
            address.locationAddress = MMKV.defaultMMKV().decodeString("bwq_end_address_location", "")
            address.telephoneNumber = endAddressTel
            address.latitude = MMKV.defaultMMKV().decodeDouble("bwq_end_latitude", 0.toDouble())
            address.longitude = MMKV.defaultMMKV().decodeDouble("bwq_end_longitude", 0.toDouble())
        }

    }

    /**
     * Sets this fragment as the click listener on every tappable view. onClick then chooses what
     * to do from the view id.
     */
    override fun initView() {

        view!!.findViewById<LinearLayout>(R.id.ll_fetchStartAddress).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_fetchStartCy).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.ll_fetchEndAddress).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_fetchEndCy).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.ll_fetchWpxx).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.ll_fetchTime).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.ll_fetchTime).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.ll_fetchYhje).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_fetchDetail).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_fetchXd).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.iv_fetchSl).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.iv_fetchSs).setOnClickListener(this)

    }

    /**
     * Each array element must contain a "serviceType" object with "id" and "serviceName", or a
     * JSONException is thrown. The array index becomes the third GoodsType argument. For example,
     * [{"serviceType":{"id":"7","serviceName":"A"}}] gives GoodsType("7","A",0).
     */
    private fun initData() {
        val jsonArray = JSONArray(data)
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i).getJSONObject("serviceType")
            val id = jsonObject.getString("id")
            val name = jsonObject.getString("serviceName")
            val goodsType = GoodsType(id, name, i)
            wpxxDataArr.add(goodsType)
        }
    }



    /**
     * Treats v as non-null, and ids without a branch are ignored.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            // Request code 0 marks the pickup address and 1 marks the delivery address, and
            // onActivityResult tells them apart by these codes. STATUS is sent as byte 1 for
            // pickup and byte 2 for delivery.
            R.id.ll_fetchStartAddress -> {
                if (mStartAddress != null) {
                    startActivityForResult(
                        intentFor<FindAddressDetailActivity>(
                            Pair(
                                "title",
                                "取货地址"
                            ), Pair("data", mStartAddress), Pair("STATUS", 1.toByte())
                        ), 0
                    )
                } else {
                    startActivityForResult(
                        intentFor<FindAddressDetailActivity>(Pair("title", "取货地址"), Pair("STATUS", 1.toByte())),
                        0
                    )
                }
            }

            R.id.ll_fetchEndAddress -> {
                if (mEndAddress != null) {
                    startActivityForResult(
                        intentFor<FindAddressDetailActivity>(
                            Pair(
                                "title",
                                "收货地址"
                            ), Pair("data", mEndAddress), Pair("STATUS", 2.toByte())
                        ), 1
                    )
                } else {
                    startActivityForResult(
                        intentFor<FindAddressDetailActivity>(
                            Pair(
                                "title",
                                "收货地址"
                            ), Pair("STATUS", 2.toByte())
                        ), 1
                    )
                }
            }

            // The dialog returns an array: element 0 is the display text and element 1 is the time
            // value. The value goes into both the body and the helpeTime field.
            R.id.ll_fetchTime -> {
                val dialog = ChooseTimeDialog()
                dialog.withArguments(
                    "type" to 0
                )
                dialog.setDialogListener { type, data ->
                    if (data != null) {
                        view!!.findViewById<TextView>(R.id.tv_fetchTime).text = data[0]

                        callOrderBody.helpeTime = data[1]
                        helpeTime = data[1]

                    }
                }
                dialog.show(childFragmentManager, "time")
            }
            R.id.ll_fetchWpxx -> {
                showChooseGoodsDialog()
            }
            // Type 1 with a coupon applies the coupon's money and id and sets isUse to 0. Type 0
            // clears the coupon and sets isUse to 1. Every other case does nothing, and any type
            // except 0 returns early when the coupon is null.
            R.id.ll_fetchYhje -> {
                val dialog = ChooseCouponDialog()
                dialog.withArguments(
                    "data" to callOrderBody
                )
                dialog.setDialogListener { type, coupon ->

                    if (coupon == null && type != 0) {
                        return@setDialogListener
                    }
                    if (type == 1) {
                        isUse = 0
                        callOrderBody.isUse = isUse
                        callOrderBody.discountAmount = coupon!!.money
                        callOrderBody.userCouponId = coupon.id
                        getOrderPrice()
                    } else if (type == 0) {
                        isUse = 1
                        callOrderBody.isUse = isUse
                        callOrderBody.discountAmount = 0.0
                        callOrderBody.userCouponId = ""
                        // Until the new quote arrives, the payable amount falls back to the
                        // undiscounted total.
                        callOrderBody.paymentPrice = callOrderBody.totalPrice

                        view!!.findViewById<TextView>(R.id.tv_fetchYhje).text = "请选择优惠券"

                        // discountAmount was just set to 0.0, so this equals totalPrice. A total
                        // of 12.5 shows "¥12.50", and a negative value is clamped to "¥0.00".
                        val totalPrice = callOrderBody.totalPrice - callOrderBody.discountAmount

                        view!!.findViewById<TextView>(R.id.tv_fetchTotalPrice).text =
                            "¥" + format(if (totalPrice<0) 0.0 else totalPrice, "#0.00")

                        getOrderPrice()
                    }
                }
                dialog.show(childFragmentManager, "ccd")
            }
            R.id.tv_fetchDetail -> {
                startActivity<CostDetailActivity>(
                    "data" to callOrderBody
                )
            }
            // Choosing a saved address needs a login. Without a userId it opens login with request
            // code 22, which onActivityResult does not handle.
            R.id.tv_fetchEndCy -> {
                if (TextUtils.isEmpty(MMKV.defaultMMKV().decodeString("userId", ""))) {
                    startActivityForResult(intentFor<LoginActivity>(), 22)
                    return
                }
                val dialog = UsuallyAddressDialog()
                dialog.setDialogListener { _, address ->
                    if (address != null) {
                        setEndAddressInfo(address)
                    }
                }
                dialog.show(childFragmentManager, "uad")
            }
            R.id.tv_fetchStartCy -> {
                if (TextUtils.isEmpty(MMKV.defaultMMKV().decodeString("userId", ""))) {
                    startActivityForResult(intentFor<LoginActivity>(), 22)
                    return
                }


                val dialog = UsuallyAddressDialog()
                dialog.setDialogListener { _, address ->
                    if (address != null) {

                        setStartAddressInfo(address)
                    }
                }
                dialog.show(childFragmentManager, "uad")

            }
            // Needs a login. It flips the flag, shows or hides the fee, and then requests a new
            // quote that includes the new isUpFloor value.
            R.id.iv_fetchSl -> {
                if (TextUtils.isEmpty(MMKV.defaultMMKV().decodeString("userId", ""))) {
                    startActivityForResult(intentFor<LoginActivity>(), 22)
                    return
                }
                switchOnSl = !switchOnSl
                if (switchOnSl) {
                    view!!.findViewById<ImageView>(R.id.iv_fetchSl)
                        .setImageResource(R.mipmap.ic_switch_on)
                    view!!.findViewById<TextView>(R.id.tv_fetchSl).text =
                        String.format("¥%.2f", feeSl)
                    view!!.findViewById<TextView>(R.id.tv_fetchSl).visible()
                } else {
                    view!!.findViewById<ImageView>(R.id.iv_fetchSl)
                        .setImageResource(R.mipmap.ic_switch_un)
                    view!!.findViewById<TextView>(R.id.tv_fetchSl).text =
                        ""
                    view!!.findViewById<TextView>(R.id.tv_fetchSl).invisible()
                }
                getOrderPrice()

            }
            // Same as the switch above, but for feeSs and the isUpMouth parameter.
            R.id.iv_fetchSs -> {
                if (TextUtils.isEmpty(MMKV.defaultMMKV().decodeString("userId", ""))) {
                    startActivityForResult(intentFor<LoginActivity>(), 22)
                    return
                }
                switchOnSs = !switchOnSs
                if (switchOnSs) {
                    view!!.findViewById<ImageView>(R.id.iv_fetchSs)
                        .setImageResource(R.mipmap.ic_switch_on)
                    view!!.findViewById<TextView>(R.id.tv_fetchSs).text =
                        String.format("¥%.2f", feeSs)
                    view!!.findViewById<TextView>(R.id.tv_fetchSs).visible()
                } else {
                    view!!.findViewById<ImageView>(R.id.iv_fetchSs)
                        .setImageResource(R.mipmap.ic_switch_un)
                    view!!.findViewById<TextView>(R.id.tv_fetchSs).text =
                        ""
                    view!!.findViewById<TextView>(R.id.tv_fetchSs).invisible()
                }
                getOrderPrice()
            }
            // The checks run in this order: start address, end address, goods value, time, then
            // the server quote. Only after all of them pass are the switches, isUse and remark
            // copied into the body. The login check comes last, so these fields are set even when
            // login is then required.
            R.id.tv_fetchXd -> {

                if (mStartAddress == null) {
                    Toast.makeText(requireActivity(), "请完善取货地址信息", Toast.LENGTH_SHORT).show()
                    return
                }
                if (mEndAddress == null) {
                    Toast.makeText(requireActivity(), "请完善收货地址信息", Toast.LENGTH_SHORT).show()
                    return
                }
                if (callOrderBody.itemValue.isNullOrEmpty()) {
                    Toast.makeText(requireActivity(), "请选择物品信息", Toast.LENGTH_SHORT).show()
                    return
                }

                if (callOrderBody.helpeTime.isEmpty()) {
                    Toast.makeText(requireActivity(), "请选择送货时间", Toast.LENGTH_SHORT).show()
                    return
                }

                if (!canPlaceAnOrder) {
                    Toast.makeText(requireActivity(), errorMessage, Toast.LENGTH_SHORT).show()
                    return
                }
                // The order records the switches as 1 or 0 flags, not as fee amounts.
                callOrderBody.ssFee = if (switchOnSs) 1 else 0
                callOrderBody.slFee = if (switchOnSl) 1 else 0
                callOrderBody.isUse = isUse

                val remark = view!!.findViewById<EditText>(R.id.et_fetchRemark).text.toString()
                callOrderBody.orderRemark = remark.trim()

                if (TextUtils.isEmpty(MMKV.defaultMMKV().decodeString("userId", ""))) {
                    startActivityForResult(intentFor<LoginActivity>(), 22)
                    return
                }

                // Only the default time "1" goes through the route estimate. Because the field
                // keeps "1", each such submit asks for the estimate again.
                if (TextUtils.equals(helpeTime, "1")) {
                    calculateEstimatedDeliveryTime()
                } else {
                    createOrder()
                }

            }
        }
    }

    /**
     * 创建帮我送订单
     */
    private fun createOrder() {
        // Stops repeated taps: a second tap within one second of the first does nothing. The
        // userId is read again here because the user may have logged in after the form was filled.
        if (canCreateOrder) {
            canCreateOrder = false

            callOrderBody.userId = MMKV.defaultMMKV().decodeString("userId")
            // On success with a non-null order, the payment dialog opens. Errors are handled by
            // RespSubscriber, and showToast returning true asks it to show a toast.
            Api.get().post("user/orderRecord/addOrder", callOrderBody.toMap())
                .defaultScheduler().subscribe(object : RespSubscriber<Order>(this) {
                    override fun onSuccess(t: Order?, msg: String?) {
                        if (t != null) {
                            showPayDialog(t)
                        }
                    }

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(errorCode: Int, msg: String) {
                        super.onError(errorCode, msg)
                    }
                })
            // Subscribes on io and observes on main, so the flag is reset on the main thread that
            // also handles clicks. The subscription is passed to addDisposable.
            Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(
                    Schedulers.io()
                ).doOnSubscribe {
                    addDisposable(it)
                }.subscribe {
                    canCreateOrder = true
                }
        }

    }

    /**
     * Only RESULT_OK with data is handled, and only for request codes 0 and 1. The non-null cast
     * needs the "data" extra to be present and to be an Address.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && data != null) {
                val address = data.getSerializableExtra("data") as Address
                setStartAddressInfo(address)
            } else if (requestCode == 1 && data != null) {
                val address = data.getSerializableExtra("data") as Address
                setEndAddressInfo(address)
            }
        }
    }



    /**
     * data[0] is a comma-separated "id,name,type" string, data[1] is the item value and data[2] is
     * the weight as an integer string. For example, "3,A,1", "100", "2" gives itemId 3 and
     * itemType 1, and shows "A/100/2公斤". Text that is not an integer makes toInt throw.
     */
    private fun showChooseGoodsDialog() {
        val dialog = DeliveryGoodsInfoDialog()
        dialog.withArguments(
            "data" to callOrderBody
        )
        dialog.setGoodType(wpxxDataArr)
        dialog.setDialogListener { type, data ->
            if (type == 1 && data != null) {
                val item = data[0].split(",")
                callOrderBody.itemType = item[2].toInt()
                callOrderBody.itemId = item[0].toInt()
                callOrderBody.itemValue = data[1]
                callOrderBody.itemWeight = data[2].toInt()

                view!!.findViewById<TextView>(R.id.tv_fetchWpxx).text = data[0].split(",")[1] + "/" + callOrderBody.itemValue + "/" + callOrderBody.itemWeight + "公斤"

                getOrderPrice()
            }
        }
        dialog.show(childFragmentManager, "dgid")
    }

    /**
     * Type 1 opens the success screen with the merchant id, order id and the order's full value,
     * then finishes the host activity. Any other type loads the order details instead.
     */
    fun showPayDialog(order: Order) {
        val dialog = PayDialog()
        dialog.withArguments(
            "data" to order
        )
        dialog.setDialogListener { type, data ->
            if (type == 1) {
                startActivity<NearbySuccessfullyOrderedActivity>(
                    "BUSINESS_ID" to order.merchantId,
                    "ORDER_ID" to order.id,
                    "FULL" to order.full
                )

                activity!!.finish()
            } else {
                getDetail(order.id)
            }
        }
        dialog.show(childFragmentManager, "pay")
    }


    /**
     * Fetches the order by orderRecordId and opens its detail screen. The host activity is
     * finished only when the result is non-null.
     */
    private fun getDetail(orderId: String) {

        Api.get().post("user/orderRecord/getOrderDetail", mapOf(
            "orderRecordId" to orderId
        )).defaultScheduler().subscribe(object : RespSubscriber<Order>(this) {
            override fun onSuccess(t: Order?, msg: String?) {
                if (t != null) {
                    startActivity<OrderDetailActivity>(
                        "data" to t
                    )
                    activity?.finish()
                }
            }

            override fun showToast(): Boolean {
                return true
            }

            override fun onError(errorCode: Int, msg: String) {
                super.onError(errorCode, msg)
            }
        })

    }

    /**
     * 获取帮我寄的价格和是否能否下单
     */
    private fun getOrderPrice() {
        // The extra fees are fetched again on every quote, so the switch amounts follow the
        // current start location.
        getUphillApi()
        val userId = MMKV.defaultMMKV().decodeString("userId", "")
        // Tagged with this fragment so that onDestroyView can cancel it.
        val httpPost = OkGo.post<FindCalculateThePriceBean>(HttpConstant.CALCULATE_THE_PRICE).tag(this)
            .params("orderType", "${callOrderBody.orderType}")
            .params("startLatitude", "${callOrderBody.startLatitude}")
            .params("startLongitude", "${callOrderBody.startLongitude}")
            .params("endLatitude", "${callOrderBody.endLatitude}")
            .params("endLongitude", "${callOrderBody.endLongitude}")
            .params("itemWeight", "${callOrderBody.itemWeight}")
            .params("isUse", "$isUse")
            .params("isUpFloor", if (switchOnSl) "1" else "0")
            .params("isUpMouth", if (switchOnSs) "1" else "0")
        // Latitudes at or below 0.1 count as unset. When only one end is set, its coordinates are
        // sent as both ends. For example, start 30.5 with end 0.0 sends 30.5 for both latitudes.
        // When both are unset, the stored zeros are sent as they are.
        if (callOrderBody.startLatitude > 0.1 && callOrderBody.endLatitude < 0.1) {
            //没有终点地址
            httpPost.params("startLatitude", "${callOrderBody.startLatitude}")
            httpPost.params("startLongitude", "${callOrderBody.startLongitude}")
            httpPost.params("endLatitude", "${callOrderBody.startLatitude}")
            httpPost.params("endLongitude", "${callOrderBody.startLongitude}")
        } else if (callOrderBody.startLatitude < 0.1 && callOrderBody.endLatitude > 0.1) {
            //没有起点地址
            httpPost.params("startLatitude", "${callOrderBody.endLatitude}")
            httpPost.params("startLongitude", "${callOrderBody.endLongitude}")
            httpPost.params("endLatitude", "${callOrderBody.endLatitude}")
            httpPost.params("endLongitude", "${callOrderBody.endLongitude}")
        }
        // The userId and coupon id are sent only when they are non-empty, so a cleared coupon is
        // left out of the request.
        if (!TextUtils.isEmpty(userId)) {
            httpPost.params("userId", userId)
        }
        if (!TextUtils.isEmpty(callOrderBody.userCouponId)) {
            httpPost.params("userCouponId", "${callOrderBody.userCouponId}")
        }
        httpPost.execute(object : JsonCallback<FindCalculateThePriceBean>() {
            override fun onSuccess(response: Response<FindCalculateThePriceBean>) {
                // A successful quote allows ordering, copies every price part into the body, and
                // replaces the coupon id with the one the server chose.
                if (response.body().isSuccess) {
                    val bean = response.body().data


                    canPlaceAnOrder=true

                    val payPrice = bean.paymentPrice
                    val discountAmount = bean.discountAmount

                    val kilometerCost = bean.kilometreCost
                    val runCost = bean.runCost
                    val weightCost = bean.weightCost
                    val distance = bean.distance
                    val totalPrice = bean.totalPrice
                    val couponId = bean.userCouponId

                    view!!.findViewById<TextView>(R.id.tv_fetchTotalPrice).text = "¥" + format(payPrice)
                    view!!.findViewById<TextView>(R.id.tv_fetchTotalPrice).performClick()


                    callOrderBody.paymentPrice = payPrice
                    callOrderBody.discountAmount = discountAmount


                    callOrderBody.runCost = runCost
                    callOrderBody.weightCost = weightCost
                    callOrderBody.kilometreCost = kilometerCost
                    callOrderBody.distance = distance
                    callOrderBody.totalPrice = totalPrice

                    callOrderBody.userCouponId = couponId

                    // Shows the discount only when it is greater than zero. For example, 3 shows
                    // "已优惠3.00元"; otherwise the coupon prompt appears again.
                    if (discountAmount > 0.0) {
                        view!!.findViewById<TextView>(R.id.tv_fetchYhje).text = "已优惠" + format(
                            discountAmount,
                            "#0.00"
                        ) + "元"
                    } else {
                        view!!.findViewById<TextView>(R.id.tv_fetchYhje).text = "请选择优惠券"
                    }
                    errorMessage = ""

                } else {
                    // Keeps the server message to show when submit is pressed, and sets every
                    // price field and the coupon id to zero or empty.
                    canPlaceAnOrder=false

                    errorMessage =     response.body().message

                    view!!.findViewById<TextView>(R.id.tv_fetchTotalPrice).text = "¥0.00"


                    callOrderBody.paymentPrice = 0.0
                    callOrderBody.discountAmount =0.0

                    callOrderBody.runCost = 0.0
                    callOrderBody.weightCost = 0.0
                    callOrderBody.kilometreCost = 0.0
                    callOrderBody.distance =0.0
                    callOrderBody.totalPrice = 0.0
                    callOrderBody.userCouponId = ""

                    view!!.findViewById<TextView>(R.id.tv_fetchYhje).text = "请选择优惠券"


                }
            }

            // Applies the same reset as a failed quote, but with a fixed network message. It uses
            // view?., so the reset still runs when the fragment has no view.
            override fun onError(response: Response<FindCalculateThePriceBean>?) {
                super.onError(response)
                canPlaceAnOrder=false
                errorMessage = "网络异常，请检查您的网络状态！"
                view?.findViewById<TextView>(R.id.tv_fetchTotalPrice)?.text = "¥0.00"
                callOrderBody.paymentPrice = 0.0
                callOrderBody.discountAmount =0.0
                callOrderBody.runCost = 0.0
                callOrderBody.weightCost = 0.0
                callOrderBody.kilometreCost = 0.0
                callOrderBody.distance =0.0
                callOrderBody.totalPrice = 0.0
                callOrderBody.userCouponId = ""
                view?.findViewById<TextView>(R.id.tv_fetchYhje)?.text = "请选择优惠券"
            }
        })

    }

    /**
     * 设置寄件人内容
     */
    private fun setStartAddressInfo(address: Address) {
        // Updates the body, the displayed text, MMKV and the app-wide find location. setButtonOff
        // runs before getOrderPrice, so the new quote goes out with both switches off and weight
        // 0.
        this.mStartAddress = address
        val startAddress = address.locationStr
        callOrderBody.startAddress = startAddress
        callOrderBody.startAddressDetail = address.detailedAddress ?: ""


        view!!.findViewById<TextView>(R.id.tv_fetchStartAddress).text =
            "$startAddress" + address.detailedAddress
        view!!.findViewById<TextView>(R.id.tv_fetchStartName).text =
            "${address.telephoneNumber}"

        callOrderBody.startTelephoneNumber = address.telephoneNumber ?: ""
        // The contact person is always the literal "NULL". The name field is only saved to MMKV.
        callOrderBody.startContactPerson = "NULL"
        callOrderBody.startLatitude = address.latitude
        callOrderBody.startLongitude = address.longitude
        // Clears any coupon, because a new address gives a new price.
        callOrderBody.userCouponId = ""

        MMKV.defaultMMKV().encode("bwq_start_address_name", address.name)
        MMKV.defaultMMKV().encode("bwq_start_address_detailed", address.detailedAddress)
        MMKV.defaultMMKV().encode("bwq_start_address_location", address.locationAddress)
        MMKV.defaultMMKV().encode("bwq_start_address_telephone", address.telephoneNumber)
        MMKV.defaultMMKV().encode("bwq_start_latitude", address.latitude)
        MMKV.defaultMMKV().encode("bwq_start_longitude", address.longitude)

        MApplication.findlat=address.latitude
        MApplication.findlng=address.longitude
        setButtonOff()
        getOrderPrice()

    }

    /**
     * 设置收件人内容
     */
    private fun setEndAddressInfo(address: Address) {
        // Mirrors setStartAddressInfo for the delivery end. It does not reset the switches or
        // goods, and it does not touch the app-wide location.
        this.mEndAddress = address
        val endAddress = address.locationStr
        callOrderBody.endAddress = endAddress
        callOrderBody.endAddressDetail = address.detailedAddress ?: ""

        view!!.findViewById<TextView>(R.id.tv_fetchEndAddress).text =
            "$endAddress" + address.detailedAddress
        view!!.findViewById<TextView>(R.id.tv_fetchEndName).text =
            "${address.telephoneNumber}"
        callOrderBody.endTelephoneNumber = address.telephoneNumber ?: ""
        callOrderBody.endContactPerson = "NULL"
        callOrderBody.endLatitude = address.latitude
        callOrderBody.endLongitude = address.longitude
        callOrderBody.userCouponId = ""

        MMKV.defaultMMKV().encode("bwq_end_address_name", address.name)
        MMKV.defaultMMKV().encode("bwq_end_address_detailed", address.detailedAddress)
        MMKV.defaultMMKV().encode("bwq_end_address_location", address.locationAddress)
        MMKV.defaultMMKV().encode("bwq_end_address_telephone", address.telephoneNumber)
        MMKV.defaultMMKV().encode("bwq_end_latitude", address.latitude)
        MMKV.defaultMMKV().encode("bwq_end_longitude", address.longitude)

        getOrderPrice()
    }


    /**
     * Clears only mEndAddress and the shown name. The body keeps its end coordinates, so quotes
     * still use them until a new end address is set.
     */
    fun onAddressChange() {
        this.mEndAddress = null
        view!!.findViewById<TextView>(R.id.tv_fetchEndName).text =
            ""
    }

    /**
     * 设置Button和type
     */
    private fun setButtonOff() {
        switchOnSs = false
        switchOnSl = false

        view!!.findViewById<ImageView>(R.id.iv_fetchSl)
            .setImageResource(R.mipmap.ic_switch_un)
        view!!.findViewById<TextView>(R.id.tv_fetchSl).text =
            ""
        view!!.findViewById<TextView>(R.id.tv_fetchSl).invisible()
        view!!.findViewById<ImageView>(R.id.iv_fetchSs)
            .setImageResource(R.mipmap.ic_switch_un)
        view!!.findViewById<TextView>(R.id.tv_fetchSs).text = ""
        view!!.findViewById<TextView>(R.id.tv_fetchSs).invisible()


        // The goods are reset to itemType -1, itemId 1 and weight 0.
        callOrderBody.itemType = -1
        callOrderBody.itemId = 1
        callOrderBody.itemValue = ""
        callOrderBody.itemWeight = 0
        view!!.findViewById<TextView>(R.id.tv_fetchWpxx).text = "请选择物品信息"

    }

    /**
     * 计算爬坡费用
     */
    private fun getUphillApi() {

        val lat: Double
        val lng: Double

        if (callOrderBody.startLatitude == 0.toDouble()) {
            lat = MApplication.lat
            lng = MApplication.lng
        } else {
            lat = callOrderBody.startLatitude
            lng = callOrderBody.startLongitude
        }
        OkGo.get<FindUphillBean>(HttpConstant.FIND_UPHILL_FEE + "?latitude=$lat&longitude=$lng")
            .tag(this)
            .execute(object : JsonCallback<FindUphillBean>() {
                override fun onSuccess(response: Response<FindUphillBean>?) {
                    if (response!!.body().isSuccess) {

                        feeSs = response.body().data.up_mountain_price_set.toDouble()
                        feeSl =
                            response.body().data.up_flor_price_set.toDouble()


                        view!!.findViewById<ImageView>(R.id.iv_fetchSl).isClickable =
                            true

                        view!!.findViewById<ImageView>(R.id.iv_fetchSs).isClickable =
                            true

                    }
                }

                override fun onError(response: Response<FindUphillBean>?) {
                    view!!.findViewById<ImageView>(R.id.iv_fetchSl).isClickable = false
                    view!!.findViewById<ImageView>(R.id.iv_fetchSs).isClickable = false
                    super.onError(response)

                }
            })
    }

    /**
     * 计算配送时间
     */
    private fun calculateEstimatedDeliveryTime() {

        // The template is filled in this order: start longitude, start latitude, end longitude,
        // end latitude.
        var deliveryTime = HttpConstant.delivery_time

        deliveryTime = String.format(deliveryTime, callOrderBody.startLongitude, callOrderBody.startLatitude, callOrderBody.endLongitude, callOrderBody.endLatitude)


        OkGo.get<RidePlanBean>(deliveryTime).tag(this).execute(object: JsonCallback<RidePlanBean>() {
            override fun onSuccess(response: Response<RidePlanBean>) {
                // Needs errcode 0 and at least one path, and uses the first path. shortestPathTime
                // holds that path's distance and shortestTimeAway holds its duration. AppMode
                // turns the pair into the body's helpeTime before the order is created.
                if (response.body().errcode == 0) {
                    if (response.body().data.paths.size > 0) {
                        val shortestPathTime = response.body().data.paths[0].distance

                        val shortestTimeAway =
                            response.body().data.paths[0].duration


                        val calculateHelperOrderDeliveryTime =
                            AppMode.calculateHelperOrderDeliveryTime(shortestPathTime, shortestTimeAway)

                        callOrderBody.helpeTime = calculateHelperOrderDeliveryTime
                        createOrder()
                    } else {
                        Toast.makeText(requireActivity(), "无法规划路线, 请选择地址后重试", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(requireActivity(), response.body().errdetail, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
    /**
     * Cancels every OkGo request tagged with this fragment, which covers the quote, the fee lookup
     * and the route plan. After that their callbacks cannot reach the view!! lookups.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        OkGo.getInstance().cancelTag(this)
    }
    override fun onRequestFinish() {

    }

    override fun onBindHelper(disposable: Disposable) {

    }

    override fun errorToast(msg: String) {

    }
}
