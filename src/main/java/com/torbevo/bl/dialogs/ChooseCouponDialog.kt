/*
 * Shows a bottom-anchored dialog where the user picks one coupon for an order and reports the
 * choice through dialogListener. Coupons come from the "coupons" argument when it is non-empty;
 * otherwise they are fetched with a POST built from the CallOrderBody in "data". mCoupons is the
 * one list shared by the adapter, the click handlers and the network callback, and the selection
 * lives in each Coupon's isSelected flag. Cancel and "not use" put the flags back to the coupon
 * selected on entry before dismissing, while Done reports the first selected coupon.
 */
package com.torbevo.bl.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.screenHeight
import cn.kt.baselib.utils.screenWidth
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.adapters.CouponAdapter
import com.torbevo.bl.beans.CallOrderBody
import com.torbevo.bl.beans.Coupon
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.chad.library.adapter.base.BaseViewHolder
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.dialog_choose_coupon_list.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

open class ChooseCouponDialog : BaseDialogFragment<Coupon>() {

    private lateinit var couponAdapter: CouponAdapter

    val mCoupons = ArrayList<Coupon>()

    private var coupon: Coupon? = null

    /**
     * Lazy, so the "data" argument is read only when getData runs, which happens only when no
     * coupons were passed in.
     */
    private val callOrderBody by lazy { arguments?.getSerializable("data") as CallOrderBody }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_choose_coupon_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(context)

        val originalPrice = arguments!!.getDouble("originalPrice", 0.00)
        couponAdapter = object : CouponAdapter(mCoupons, type = Int.MAX_VALUE, sumPrice = originalPrice) {
            override fun convert(helper: BaseViewHolder, item: Coupon?) {
                super.convert(helper, item)
                // Rows whose coupon id is null or empty keep what the base convert drew; only rows
                // with an id show the selector tick, driven by isSelected.
                if (item?.id.isNullOrEmpty()) return
                helper.setVisible(R.id.selector, item!!.isSelected)
            }
        }
        mRecyclerView.adapter = couponAdapter
        tvCancel.setOnClickListener {
            // 取消
            dialogListener?.onClick(DialogInterface.BUTTON_NEGATIVE, null)
            // Put the flags back to the coupon selected on entry, so a list shared with the caller
            // keeps its earlier choice after cancelling.
            mCoupons.forEach { it.isSelected = false }
            coupon?.isSelected = true
            dismissAllowingStateLoss()
        }
        tvNotUse.setOnClickListener {
            // 不使用优惠券
            dialogListener?.onClick(0, null)
            mCoupons.forEach { it.isSelected = false }
            coupon?.isSelected = true
            dismissAllowingStateLoss()
        }
        tvDone.setOnClickListener {
            // 完成
            mCoupons.firstOrNull { it.isSelected }?.let {
                dialogListener?.onClick(1, it)
                dismissAllowingStateLoss()
            }
        }
        couponAdapter.setOnItemClickListener { adapter, view, position ->
            val item = mCoupons[position]
            // Only coupons whose isUse() is 1 can be picked; taps on any other row are ignored.
            // Clearing every flag first keeps the selection to a single coupon.
            if (item.isUse() != 1) return@setOnItemClickListener
            mCoupons.forEach { it.isSelected = false }
            item.isSelected = true
            couponAdapter.notifyDataSetChanged()
        }
        val coupons = arguments!!.getParcelableArrayList<Coupon>("coupons") ?: ArrayList()
        // An empty or missing list shows a progress dialog and loads from the server instead.
        if (coupons.isEmpty()) {
            showPD()
            getData()
        } else {
            // Remembered so the cancel and "not use" handlers can restore this selection.
            coupon = coupons.firstOrNull { it.isSelected }
            mCoupons.clear()
            mCoupons.addAll(coupons)
            couponAdapter.notifyDataSetChanged()
            tvEmpty.gone()
            mRecyclerView.visible()
            tvNotUse.visible()
            coupon?.let {
                if (mCoupons.isNotEmpty()) {
                    mRecyclerView.scrollToPosition(mCoupons.indexOf(it))
                }
            }
        }
    }

    private fun getData() {
        val params = mutableMapOf<String, Any?>(
            "userId" to MMKV.defaultMMKV().decodeString("userId"),
            "totalPrice" to "${callOrderBody.totalPrice}",
            "runCost" to "${callOrderBody.runCost}",
            "goodsAmount" to "${callOrderBody.goodsAmount}",
            "distance" to "${callOrderBody.distance}",
            "orderType" to "${callOrderBody.orderType}",
            "current" to "1",
            "size" to "50"
        )
        // orderType 2 adds buyWay, plus merchantId only when buyWay is "0"; orderType 4 adds
        // merchantId and isDelivery. Other types send just the base fields.
        if (callOrderBody.orderType == 2) {
            params["buyWay"] = callOrderBody.buyWay
            if (callOrderBody.buyWay == "0") {
                params["merchantId"] = callOrderBody.merchantId
            }
        } else if (callOrderBody.orderType == 4) {
            params["merchantId"] = callOrderBody.merchantId
            params["isDelivery"] = callOrderBody.isDelivery
        }
        // Requests page 1 with size 50, so at most the first 50 coupons the server returns are
        // listed.
        defaultScheduler(Api.get().post("user/userCoupon/getCouponByType", params))
            .subscribe(object : RespSubscriber<Any?>(this, object : com.google.gson.reflect.TypeToken<ArrayList<Coupon>>() {}.type) {
                override fun onSuccess(bean: Any?, msg: String?) {
                    val list = bean as ArrayList<Coupon>?
                    mCoupons.clear()
                    list?.let {
                        mCoupons.addAll(it)
                    }
                    if (mCoupons.isEmpty()) {
                        tvEmpty.visible()
                        mRecyclerView.gone()
                        tvNotUse.gone()
                    } else {
                        tvEmpty.gone()
                        mRecyclerView.visible()
                        tvNotUse.visible()
                    }
                    // 可使用状态的优惠券排在前面，不可使用的排在后面
                    mCoupons.sortBy { it.isUse() }
                    mCoupons.reverse()
                    couponAdapter.notifyDataSetChanged()
                    // With more than three coupons the list is capped at three 132dp rows and
                    // scrolls; with three or fewer it keeps its layout height.
                    if (mCoupons.size > 3) {
                        mRecyclerView.layoutParams.height = requireActivity().dip(132) * 3
                        mRecyclerView.requestLayout()
                    }
                }

                override fun showToast() = true

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    override fun onStart() {
        super.onStart()
        val dialogWindow = view
        if (dialogWindow != null) {
            val params = dialogWindow.layoutParams
                ?: ViewGroup.LayoutParams(screenWidth(), matchParent)

            // Sets the root view to half the screen height each time the dialog starts; when the
            // view has no layout params, new ones of full screen width are made first.
            params.height = screenHeight() / 2
            (view as? RelativeLayout)?.gravity = Gravity.BOTTOM
            dialogWindow.layoutParams = params
        }
    }
}
