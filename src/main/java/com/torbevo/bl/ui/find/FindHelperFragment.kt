/*
 * Builds a help-order form from a JSON list of second-level service types, each carrying its own
 * third-level helper types, and lets the user pick one of each, plus an address, a time and a
 * coupon. init parses the JSON into the two adapters, a per-tab list of third-level items and a
 * per-tab remembered selection. initView wires the RecyclerViews and click handlers. Every choice
 * writes into the shared callOrderBody, and address, type, coupon or login changes call
 * getOrderPrice, whose reply fills the price fields and labels. setAddressInfo and the price
 * callback reach widgets through view!!, so the fragment's view must exist when they run.
 */
package com.torbevo.bl.ui.find

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.log

import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseFragment
import com.torbevo.bl.beans.Address
import com.torbevo.bl.beans.CallOrderBody
import com.torbevo.bl.beans.CalOrderPrice
import com.torbevo.bl.beans.Coupon
import com.torbevo.bl.beans.find.FindThreeLevelBean
import com.torbevo.bl.beans.find.FindTwoLevelBean
import com.torbevo.bl.dialogs.ChooseCouponDialog
import com.torbevo.bl.dialogs.ChooseTimeDialog
import com.torbevo.bl.dialogs.UsuallyAddressDialog
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.CostDetailActivity
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.SetAddressActivity
import com.torbevo.bl.ui.find.adapter.FindThreeLevelAdapter
import com.torbevo.bl.ui.find.adapter.FindTwoLevelAdapter
import com.tencent.mmkv.MMKV

import io.reactivex.disposables.Disposable

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONArray

class FindHelperFragment : BaseFragment() ,View.OnClickListener, RequestHelper {
        
    /**
     * Read lazily from the arguments under the same "DATA" key newInstance writes, so arguments!!
     * throws if the fragment was created without arguments.
     */
    private val data by lazy { arguments!!.getString("DATA") }
    /**
     * Both adapters start empty and receive their lists in init.
     */
    private val twoAdapter : FindTwoLevelAdapter by lazy { FindTwoLevelAdapter(requireContext(),arrayListOf()) }
    private val threeAdapter : FindThreeLevelAdapter by lazy { FindThreeLevelAdapter(context,arrayListOf()) }
    /**
     * Index of the checked second-level entry; it selects the row in threeDataArr and
     * threeCheckArr.
     */
    private var twoCheckIndex = 0
    /**
     * Index of the checked item inside the third-level list currently shown by threeAdapter.
     */
    private var threeCheckIndex = 0
    private var mAddress : Address? = null
    private val callOrderBody : CallOrderBody by lazy { CallOrderBody() }
    /**
     * Sent as "isUse" to the price endpoint: it starts at 0, is set back to 0 when a coupon is
     * picked, and becomes 1 when the dialog reports type 0.
     */
    private var isUse = 0//是否可用优惠券

    ///////////////////记录后台传过来的原始数据////////////////
    private val threeCheckArr : ArrayList<Int> by lazy { arrayListOf<Int>() }
    /**
     * One third-level list per second-level entry, in JSON order; threeCheckArr above holds the
     * chosen index for each, so switching tabs restores the earlier pick. init appends to both
     * lists in step, one element per entry.
     */
    private val threeDataArr : ArrayList<ArrayList<FindThreeLevelBean>> by lazy { arrayListOf<ArrayList<FindThreeLevelBean>>() }

    companion object {

        fun newInstance(data : String) : FindHelperFragment {
            val fragment = FindHelperFragment()
            val bundle = Bundle()
            bundle.putString("DATA",data)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initFragmentLayout(): Int? {
        return fragmentLayoutId()
    }

    override fun onClick(v: View?) {

        // Dispatches on the clicked view's id, using the listeners registered in initView.
        when(v!!.id) {
            R.id.ll_help -> {
                if (mAddress != null) {
                    // Request code 1 is handled in onActivityResult, which expects an Address back
                    // under "data"; the current address is passed along when one is set.
                    startActivityForResult<SetAddressActivity>(1,"title" to "选择地址","data" to mAddress!!)
                } else {
                    startActivityForResult<SetAddressActivity>(1,"title" to "选择地址")
                }
            }
            R.id.tv_helpCy ->{
                // A missing or empty "userId" in the default MMKV store counts as logged out;
                // request code 22 makes onActivityResult re-price once login returns OK.
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult<LoginActivity>(22)
                } else {
                    showUsualAddress()
                }
            }

            R.id.ll_helpTime -> {
                val dialog = ChooseTimeDialog()
                dialog.withArguments("type" to 0)
                // The dialog is expected to return a list whose index 0 is the display text and
                // index 1 the value stored in helpeTime; a list shorter than two throws at arr[1].
                dialog.setDialogListener { _, any ->
                    if (any != null) {
                        val arr = any as ArrayList<String>
                        log(this@FindHelperFragment,arr[1])
                        val tvTime = view!!.findViewById<TextView>(R.id.tv_helpTime)
                        tvTime.text = arr[0]
                        callOrderBody.helpeTime = arr[1]
                    }
                }
                dialog.show(childFragmentManager,"time")
            }

            R.id.ll_helpYhje -> {
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult<LoginActivity>(22)
                } else {
                    val ccd = ChooseCouponDialog()
                    ccd.withArguments("data" to callOrderBody)
                    // Type 1 with a coupon applies it, and type 0 clears the choice whatever bean
                    // comes with it. A null bean with any other type returns early, and other
                    // types with a bean change nothing.
                    ccd.setDialogListener { type, bean ->
                        if (bean == null && type != 0) return@setDialogListener
                        val c = bean as Coupon?
                        if (type == 1) {
                            isUse = 0
                            // c is non-null here, because type 1 with a null bean returned above.
                            callOrderBody.discountAmount = c!!.money
                            callOrderBody.userCouponId = c.id
                            getOrderPrice()
                        } else if (type == 0) {
                            callOrderBody.discountAmount = 0.0
                            callOrderBody.userCouponId = ""
                            isUse = 1
                            // Shows a local total before the server reply: with discountAmount
                            // just zeroed, price equals totalPrice clamped at 0, e.g. totalPrice
                            // 25.5 shows "¥25.50". The getOrderPrice call that follows then
                            // overwrites the amounts.
                            callOrderBody.paymentPrice = callOrderBody.totalPrice
                            val tv = view!!.findViewById<TextView>(R.id.tv_helpYhje)
                            tv.text = "暂无优惠"
                            var price = callOrderBody.totalPrice - callOrderBody.discountAmount
                            if (price < 0) price = 0.0
                            val tvTotal = view!!.findViewById<TextView>(R.id.tv_helpTotalPrice)
                            tvTotal.text = "¥${price.format("#0.00")}"
                            getOrderPrice()
                        }
                    }
                    ccd.show(childFragmentManager,"ccd")
                }

            }

            R.id.tv_helpCkmx -> {
               // Passes the current callOrderBody, so the detail screen sees the amounts set by
               // the last successful price request.
               requireActivity().startActivity<CostDetailActivity>("data" to callOrderBody)
            }

            R.id.tv_helpXd -> {
                // Checks run in order: address, then a non-empty time, then login; createOrder
                // adds its own checks after these.
                if (mAddress == null) {
                    Toast.makeText(requireActivity(),"请完善地址信息",Toast.LENGTH_SHORT).show()
                    return
                } else if (callOrderBody.helpeTime.isEmpty()) {
                    Toast.makeText(requireActivity(),"请选择帮帮时间",Toast.LENGTH_SHORT).show()
                    return
                }
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult<LoginActivity>(22)
                } else {
                    createOrder()
                }
            }
        }
    }

    override fun init() {
        // The saved address is restored only when a stored telephone number exists; these keys are
        // the ones setAddressInfo writes.
        val userTelePhone = MMKV.defaultMMKV().decodeString("zbs_address_telephone","")
        if (!TextUtils.isEmpty(userTelePhone)) {
            // This Address is built from stored values and applied through setAddressInfo at the
            // end of init, once helperType is known, so the saved address is shown and priced.
            val address = Address()
            address.name = MMKV.defaultMMKV().decodeString("zbs_address_name","")
            address.detailedAddress = MMKV.defaultMMKV().decodeString("zbs_address_detailed","")
            address.locationAddress = MMKV.defaultMMKV().decodeString("zbs_address_location","")
            address.telephoneNumber = userTelePhone
            address.latitude = MMKV.defaultMMKV().decodeDouble("zbs_latitude",0.0)
            address.longitude = MMKV.defaultMMKV().decodeDouble("zbs_longitude",0.0)
            mAddress = address
        }

        // Expected shape:
        // [{"serviceType":{"id","serviceName"},"helperType":[{"serviceType":{"id","serviceName","icon"}},...]},...];
        // a missing key throws JSONException. Two entries with 3 and 2 helper types give
        // threeDataArr sizes [3,2] and threeCheckArr [0,0].
        val jArr = JSONArray(data)
        val oTwo = jArr
        val oTwoSize = oTwo.length()
        val twoDatas = arrayListOf<FindTwoLevelBean>()
        for (i in 0 until oTwoSize) {
            val data = oTwo.getJSONObject(i)
            val serviceType = data.getJSONObject("serviceType")
            val twoBean = FindTwoLevelBean()
            // Entry 0 starts checked, matching twoCheckIndex = 0.
            twoBean.check = i == 0
            twoBean.id = serviceType.getInt("id")
            twoBean.name = serviceType.getString("serviceName")
            twoDatas.add(twoBean)
            val oThreeArr = data.getJSONArray("helperType")
            val oThreeSize = oThreeArr.length()
            val threeDatas = arrayListOf<FindThreeLevelBean>()
            // helperType starts as the first third-level id of entry 0, the one shown checked.
            if (i == 0 && oThreeSize > 0) callOrderBody.helperType = oThreeArr.getJSONObject(0).getJSONObject("serviceType").getInt("id")
            for (j in 0 until oThreeSize) {
                val oneBean = oThreeArr.getJSONObject(j).getJSONObject("serviceType")
                val threeBean = FindThreeLevelBean()
                // The first item of each list starts checked, matching the 0 appended to
                // threeCheckArr.
                threeBean.check = j == 0
                threeBean.name = oneBean.getString("serviceName")
                threeBean.id = oneBean.getInt("id")
                threeBean.icon = oneBean.getString("icon")
                threeDatas.add(threeBean)
            }
            threeDataArr.add(threeDatas)
            threeCheckArr.add(0)
        }
        twoAdapter.setNewData(twoDatas)
        // An empty JSON array leaves threeDataArr empty, so this index throws.
        threeAdapter.setNewData(threeDataArr[0])

        twoAdapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener{
            override fun click(what: Int) {
                // Clicking the tab that is already checked does nothing.
                if (what != twoCheckIndex) {
                    val oTwoBean = twoAdapter.getItem(twoCheckIndex)!! as FindTwoLevelBean
                    oTwoBean.check = false
                    val newTwoBean = twoAdapter.getItem(what)!! as FindTwoLevelBean
                    newTwoBean.check = true
                    twoCheckIndex = what
                    twoAdapter.notifyDataSetChanged()
                    // Restores that tab's earlier pick: with threeCheckArr [0,2], switching to tab
                    // 1 sets threeCheckIndex 2 and helperType to threeDataArr[1][2].id. A tab with
                    // an empty list throws at this index.
                    threeCheckIndex = threeCheckArr[twoCheckIndex]
                    threeAdapter.setNewData(threeDataArr[twoCheckIndex])
                    callOrderBody.helperType = threeDataArr[twoCheckIndex][threeCheckIndex].id
                    // Re-prices only once an address has been applied, since setAddressInfo is
                    // what fills endAddress.
                    if (callOrderBody.endAddress.isNotEmpty()) getOrderPrice()
                }

            }

        })

       threeAdapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
           override fun click(what: Int) {
               if (threeCheckIndex != what) {
                   // Unchecks the old item and checks the new one, then records the index for the
                   // current tab so a later tab switch restores it.
                   val oCheckBean = threeAdapter.getItem(threeCheckIndex)!! as FindThreeLevelBean
                   oCheckBean.check = false
                   threeCheckIndex = what
                   val newCheckBean = threeAdapter.getItem(threeCheckIndex)!! as FindThreeLevelBean
                   newCheckBean.check = true
                   threeCheckArr[twoCheckIndex] = threeCheckIndex
                   threeAdapter.notifyDataSetChanged()
                   // threeAdapter holds threeDataArr[twoCheckIndex], so this id matches the item
                   // stored in that list.
                   callOrderBody.helperType = (threeAdapter.getItem(threeCheckIndex)!! as FindThreeLevelBean).id
                   if (callOrderBody.endAddress.isNotEmpty()) {
                       getOrderPrice()
                   }
               }
           }
       })

        // helpeTime starts as "1", so the non-empty check on submit passes until the time dialog
        // replaces it with arr[1].
        callOrderBody.helpeTime = "1"
        mAddress?.let { setAddressInfo(it) }
    }

    private fun showUsualAddress() {
        val dialog = UsuallyAddressDialog()
        // A null result is ignored; otherwise the chosen address goes through the same path as one
        // returned by SetAddressActivity.
        dialog.setDialogListener { _, any ->
            if (any == null) return@setDialogListener
            val address = any as Address
            setAddressInfo(address)
        }
        dialog.show(childFragmentManager,"uad")
    }

    /**
     * Copies the address into the order body and labels, then clears userCouponId so the next
     * price request carries no earlier coupon. It persists the address under the keys init reads
     * back and re-prices. endAddress comes from locationStr, while locationAddress is what gets
     * stored.
     */
    private fun setAddressInfo(address : Address) {
        mAddress = address
        val addressSt = address.locationStr
        callOrderBody.endAddress = addressSt
        callOrderBody.endAddressDetail = address.detailedAddress ?: ""
        // Null name or detail fields print as "null" in these labels but are sent as "" in the
        // order body.
        val tvAddress = view!!.findViewById<TextView>(R.id.tv_helpAddress)
        tvAddress.text = addressSt + address.detailedAddress
        val tvName = view!!.findViewById<TextView>(R.id.tv_helpName)
        tvName.text = "${address.name}" + " " + address.telephoneNumber
        callOrderBody.endTelephoneNumber = address.telephoneNumber ?: ""
        callOrderBody.endContactPerson = address.name ?: ""
        callOrderBody.endLatitude = address.latitude
        callOrderBody.endLongitude = address.longitude
        callOrderBody.userCouponId = ""
        MMKV.defaultMMKV().encode("zbs_address_name",address.name)
        MMKV.defaultMMKV().encode("zbs_address_detailed",address.detailedAddress)
        MMKV.defaultMMKV().encode("zbs_address_location",address.locationAddress)
        MMKV.defaultMMKV().encode("zbs_address_telephone",address.telephoneNumber)
        MMKV.defaultMMKV().encode("zbs_latitude",address.latitude)
        MMKV.defaultMMKV().encode("zbs_longitude",address.longitude)
        getOrderPrice()
    }

    /**
     * Posts a form map holding orderType, end coordinates, helperType and isUse, and adds userId
     * and userCouponId only when they are non-empty. On success it copies every price field into
     * callOrderBody.
     */
    private fun getOrderPrice() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val bodys = mutableMapOf("orderType" to callOrderBody.orderType.toString(),"endLatitude" to callOrderBody.endLatitude.toString(),
            "endLongitude" to callOrderBody.endLongitude.toString(),"helperType" to callOrderBody.helperType.toString(),"isUse" to isUse.toString())
        if (!userId.isNullOrEmpty()) {
            bodys["userId"] = userId
        }
        if (!callOrderBody.userCouponId.isNullOrEmpty()) {
            bodys["userCouponId"] = callOrderBody.userCouponId!!
        }
        defaultScheduler(Api.get().post("user/orderRecord/getOrderPrice",bodys))
            .subscribe(object : RespSubscriber<Any?>(this@FindHelperFragment, CalOrderPrice::class.java){
                override fun onSuccess(data: Any?, hint: String?) {
                    if (data != null) {
                        // The reply is cast to CalOrderPrice, the class handed to RespSubscriber.
                        val coPrice = data as CalOrderPrice
                        val payPrice = view!!.findViewById<TextView>(R.id.tv_helpTotalPrice)
                        payPrice.text = "¥${coPrice.paymentPrice.format()}"
                        // Null amounts fall back to 0.0, and serviceCost takes the totalPrice
                        // value. userCouponId takes whatever coupon the server returns, or "".
                        callOrderBody.paymentPrice = coPrice.paymentPrice?:0.0
                        callOrderBody.discountAmount = coPrice.discountAmount?:0.0
                        callOrderBody.runCost = coPrice.runCost?:0.0
                        callOrderBody.weightCost = coPrice.weightCost?:0.0
                        callOrderBody.kilometreCost = coPrice.kilometreCost?:0.0
                        callOrderBody.totalPrice = coPrice.totalPrice?:0.0
                        callOrderBody.serviceCost = coPrice.totalPrice?:0.0
                        callOrderBody.userCouponId = coPrice.userCouponId?:""
                        callOrderBody.distance = coPrice.distance?:0.0
                        // The coupon label shows the discount only when it is above zero; zero or
                        // null shows the no-discount text.
                        if ((coPrice.discountAmount?:0.0) > 0) {
                            val tv = view!!.findViewById<TextView>(R.id.tv_helpYhje)
                            tv.text = "已优惠"+ coPrice.discountAmount.format("#0.00") +"元"
                        } else {
                            val tv = view!!.findViewById<TextView>(R.id.tv_helpYhje)
                            tv.text = "暂无优惠"
                        }
                        val tvTotal = view!!.findViewById<TextView>(R.id.tv_helpFwfy)
                        tvTotal.text = "下单订金${coPrice.totalPrice.format()}元"
                    }
                }

                override fun showToast(): Boolean {
                    return true
                }
            })
    }

    override fun onBindHelper(disposable: Disposable) {
    }

    override fun errorToast(msg: String) {

    }


    override fun onRequestFinish() {

    }

    /**
     * Second-level entries scroll horizontally, and third-level items use a vertical staggered
     * grid with 3 columns.
     */
    override fun initView() {
        view!!.findViewById<RecyclerView>(R.id.rv_twoLevel).layoutManager = LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false)
        view!!.findViewById<RecyclerView>(R.id.rv_twoLevel).adapter = twoAdapter
        view!!.findViewById<RecyclerView>(R.id.rv_threeLevel).layoutManager = StaggeredGridLayoutManager(3,StaggeredGridLayoutManager.VERTICAL)
        view!!.findViewById<RecyclerView>(R.id.rv_threeLevel).adapter = threeAdapter

        view!!.findViewById<LinearLayout>(R.id.ll_help).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_helpCy).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.ll_helpTime).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.ll_helpYhje).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.ll_helpFwfy).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_helpCkmx).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_helpXd).setOnClickListener(this)
    }

    /**
     * Checks the remark, a helperType other than -1 and the estimated cost, in that order, and
     * stops at the first failure with a toast. It then stores content and userId on the order body
     * and opens FindRecommendActivity with the form values as string extras.
     */
    private fun createOrder() {
        //检查需要帮您完成的事
        val content = view!!.findViewById<EditText>(R.id.et_helpRemark).text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(requireActivity(),"请填写需要帮您完成的事",Toast.LENGTH_SHORT).show()
            return
        }

        // 检查帮帮类型
        if (-1 == callOrderBody.helperType) {
            Toast.makeText(requireActivity(),"请选择帮帮类型",Toast.LENGTH_SHORT).show()
            return
        }

        //预估费用
        val ygfy = view!!.findViewById<EditText>(R.id.et_helpYgfy).text.toString().trim()
        if (TextUtils.isEmpty(ygfy)) {
            Toast.makeText(requireActivity(),"请输入预估费用",Toast.LENGTH_SHORT).show()
            return
        }

        // Only content and userId are written back to the body; the estimated cost goes along as
        // the raw trimmed text.
        callOrderBody.content = content
        callOrderBody.userId = MMKV.defaultMMKV().decodeString("userId")
        // BUY_TYPE comes from the remembered selection in threeDataArr, the same list both click
        // handlers use to set helperType.
        requireActivity().startActivity<FindRecommendActivity>("BUY_TYPE" to threeDataArr[twoCheckIndex][threeCheckIndex].id.toString(),
            "LAT" to callOrderBody.endLatitude.toString(),"LNG" to callOrderBody.endLongitude.toString(),"REMARK" to content,
            "END_ADDRESS" to callOrderBody.endAddress,"END_ADDRESS_DETAIL" to callOrderBody.endAddressDetail,
            "END_CONTACT_PERSON" to callOrderBody.endContactPerson,"END_TELEPHONE_NUMBER" to callOrderBody.endTelephoneNumber,"HELP_TIME" to callOrderBody.helpeTime,
            "ESTIMATED_COST" to ygfy)
    }

    /**
     * Only RESULT_OK is handled. Code 1 with data applies the returned Address, and the cast
     * throws if the extra is missing or another type. Code 22 re-prices once an address exists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && data != null) {
             val sd =  data.getSerializableExtra("data") as Address
                setAddressInfo(sd)
            } else if (requestCode == 22) {
                if (callOrderBody.endAddress.isNotEmpty()) {
                    getOrderPrice()
                }
            }
        }
    }

    private fun fragmentLayoutId() = R.layout.find_helper_fragment
}
