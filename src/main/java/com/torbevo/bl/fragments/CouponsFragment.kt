/*
 * Lists the user's coupons for one status tab, paging them from the coupon endpoint through the
 * base recycler fragment, and reacts to each item's button. The tab index passed to instance
 * becomes the type argument, which is both the couponStatusCode sent to the server and the switch
 * for the button. On tab 0 the button opens a screen for the coupon. On any other tab it asks for
 * confirmation, deletes the coupon and then reloads the list. The click listener is installed in
 * onFirstVisibleToUser, so it is wired when the page is first shown rather than at creation.
 */
package com.torbevo.bl.fragments

import cn.kt.baselib.utils.defaultScheduler
import com.torbevo.bl.R
import com.torbevo.bl.adapters.CouponAdapter
import com.torbevo.bl.beans.Coupon
import com.torbevo.bl.dialogs.ConfirmDialog
import com.torbevo.bl.fragments.base.RecyclerFragment
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.ShopDetailActivity
import com.google.gson.JsonPrimitive
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import okhttp3.ResponseBody
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments

class CouponsFragment : RecyclerFragment<Coupon>() {

    override fun request(): Flowable<ResponseBody> = getData()

    companion object {
        fun instance(position: Int) = CouponsFragment().withArguments(
            "type" to position
        )
    }

    /**
     * Missing arguments fall back to 0, which selects the use-now behaviour and requests status 0.
     */
    private val type by lazy { arguments?.getInt("type", 0) ?: 0 }
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val couponAdapter by lazy { CouponAdapter(mDatas, type = type) }
    override fun getAdapter(): CouponAdapter = couponAdapter

    override fun onFirstVisibleToUser() {
        super.onFirstVisibleToUser()
        setEmptyView("暂无优惠券")
        couponAdapter.setOnItemChildClickListener { _, view, position ->
            val item = couponAdapter.getItem(position)
            when (view.id) {
                R.id.tvUseNow -> if (type == 0) {
                    // A merchantId that is null, empty or numerically 0 leads to MainActivity with
                    // a type chosen by useScopeCode: 14 or 5 give 0, and anything else gives 9.
                    // Any other merchantId opens that shop's detail page.
                    if (item!!.merchantId.isNullOrEmpty() || item.merchantId == "" || item.merchantId!!.toInt() == 0) {
                        if (item.useScopeCode == 14 || item.useScopeCode == 5) {
                            requireActivity().startActivity<MainActivity>("type" to 0)
                        } else {
                            requireActivity().startActivity<MainActivity>("type" to 9)
                        }

                    } else {
                        requireActivity().startActivity<ShopDetailActivity>("id" to item.merchantId)
                    }
                } else {
                    val coupon = (mDatas[position]) as Coupon
                    ConfirmDialog().apply {
                        withArguments("msg" to "确定删除？")
                        setDialogListener { btn, _ ->
                            if (btn == 1) {
                                delete(coupon)
                            }
                        }
                    }.show(childFragmentManager, "cd")
                }
            }

        }
    }

    /**
     * page comes from the base class, so each call fetches the current page of 20 coupons for the
     * userId stored in MMKV.
     */
    private fun getData(): Flowable<ResponseBody> {
        val map = mapOf(
            "couponStatusCode" to type.toString(),
            "userId" to userId,
            "current" to page.toString(),
            "size" to "20"
        )
        return Api.get().post("user/userCoupon/getCoupon", map)
    }

    private fun delete(coupon: Coupon) {
        // The non-cancelable dialog is shown before the request starts. On success, onRefresh
        // requests the list again so the deleted coupon no longer appears.
        showDialog(cancelable = false)
        Api.get().post("user/userCoupon/deleteCoupon", mapOf("couponId" to coupon.id.toString()))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonPrimitive>(this, null) {
                override fun onSuccess(t: JsonPrimitive, msg: String?) {
                    onRefresh()
                }

                override fun showToast(): Boolean = true
            })
    }
}
