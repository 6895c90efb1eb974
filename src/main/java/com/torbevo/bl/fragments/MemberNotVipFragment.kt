/*
 * Shows the membership page: VIP offers, member benefits, member coupons and the user's VIP status
 * line. onFirstVisibleToUser sets up three RecyclerViews with their adapters and click handlers.
 * After that, onResume fires three requests each time: two through OkGo, tagged with this
 * fragment, and one through Api with a RespSubscriber. Each response writes straight into an
 * adapter or a view, so the view must still exist when it arrives, and onDestroyView cancels the
 * tagged OkGo calls for that reason. userId is shared by the two OkGo requests.
 */
package com.torbevo.bl.fragments

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.toTime
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.User
import com.torbevo.bl.beans.member.MemberCouponItemBean
import com.torbevo.bl.beans.member.MemberCouponsBean
import com.torbevo.bl.beans.member.MemberVipAllBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.ext.saveUserInfo
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.BuyRecordActivity
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.ShopDetailActivity
import com.torbevo.bl.ui.member.adapter.MemberCouponAdapter
import com.torbevo.bl.ui.member.adapter.MemberNotBuyAdapter
import com.torbevo.bl.ui.member.adapter.MemberTxAdapter
import com.torbevo.bl.ui.user.OpenVipActivity
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.support.v4.startActivity

class MemberNotVipFragment : BaseFragment(), View.OnClickListener {
    override fun contentViewId(): Int {
        return R.layout.fragment_member_not_vip
    }

    override fun useImmersionBar(): Boolean {
        return false
    }

    /**
     * Both lazy properties read MMKV once, on first use, and keep that value for the life of this
     * instance. getUserInfo reads userId again on each call.
     */
    private val userId: String? by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val notBuyAdapter: MemberNotBuyAdapter by lazy { MemberNotBuyAdapter(context!!, arrayListOf()) }
    private val txAdapter: MemberTxAdapter by lazy { MemberTxAdapter(context!!, arrayListOf()) }
    private val couponAdapter: MemberCouponAdapter by lazy { MemberCouponAdapter(context!!, arrayListOf()) }
    internal val isVip: String? by lazy { MMKV.defaultMMKV().decodeString("userIsVip") }
    /**
     * Runs once. It binds each RecyclerView to a vertical LinearLayoutManager and to its adapter,
     * and the adapters are created here on first access.
     */
    override fun onFirstVisibleToUser() {
        requireView().findViewById<RecyclerView>(R.id.rv_notBuy).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_memberTx).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_coupon).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_notBuy).adapter = notBuyAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_memberTx).adapter = txAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_coupon).adapter = couponAdapter
        // Each tapped offer opens OpenVipActivity with its name, its discount price formatted with
        // the pattern #0.00, and its type.
        notBuyAdapter.setOnChildClickListener(object : BaseAdapter.OnChildClickListener {
            override fun click(view: View, p: Int) {
                val item = notBuyAdapter.getItem(p)
                if (6 == item!!.orderType) {
                    startActivity<OpenVipActivity>(
                        "VIP_NAME" to item.vipName,
                        "VIP_PRICE" to item.discountPrice.format("#0.00"),
                        "VIP_TYPE" to item.type
                    )
                } else {
                    startActivity<OpenVipActivity>(
                        "VIP_NAME" to item.vipName,
                        "VIP_PRICE" to item.discountPrice.format("#0.00"),
                        "VIP_TYPE" to item.type
                    )
                }
            }
        })
        couponAdapter?.run {
            setOnChildClickListener(object : BaseAdapter.OnChildClickListener {
                override fun click(view: View, p: Int) {
                    val item = couponAdapter?.getItem(p)
                    // Scope code 13 opens the shop page for the coupon's merchant. Any other
                    // coupon, or a missing item, switches MainActivity to its first tab when that
                    // activity is the host.
                    if (null != item && 13 == item.code) {
                        startActivity<ShopDetailActivity>("id" to item!!.merchantId)
                    } else {
                        if (activity is MainActivity) {
                            (activity as MainActivity).switchTab(0)
                        }
                    }
                }
            })
        }
        requireView().findViewById<TextView>(R.id.tvBuyRecord).setOnClickListener(this)
    }


    /**
     * All three requests run on every resume, so the data refreshes each time the user returns to
     * this screen.
     */
    override fun onResume() {
        super.onResume()
        allVipApi()
        getMemberCouponApi()
        getUserInfo()
    }


    private fun getUserInfo() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get().post("user/getById", mapOf("userId" to userId))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<User>(this, null) {
                override fun onSuccess(t: User?, msg: String?) {
                    this@MemberNotVipFragment.saveUserInfo(t)
                    // Checks the isVip value read once by the lazy property, not a fresh MMKV read
                    // made after saveUserInfo. "0" shows the purchase record link and the VIP end
                    // date; anything else hides the link and shows a prompt.
                    if ("0" == isVip) {
                        requireView().findViewById<TextView>(R.id.tvBuyRecord).visible()
                        requireView().findViewById<TextView>(R.id.tv_vipTime).run {
                            text = ("有效期到" + t?.vipEndTime.parserTime().toTime("yyyy年MM月dd日"))
                        }
                    } else {
                        requireView().findViewById<TextView>(R.id.tvBuyRecord).gone()
                        requireView().findViewById<TextView>(R.id.tv_vipTime).run {
                            text = ("开通会员，尊享会员特权")
                        }
                    }
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * Sends userId and the location held in MApplication. On success the offer list goes to
     * notBuyAdapter and the benefit list to txAdapter, and a failed result leaves both lists as
     * they were.
     */
    private fun allVipApi() {
        OkGo.post<MemberVipAllBean>(HttpConstant.MEMBER_VIP_ALL)
            .tag(this)
            .params("userId", userId)
            .params("latitude", MApplication.lat)
            .params("longitude", MApplication.lng)
            .execute(object : JsonCallback<MemberVipAllBean>() {
                override fun onSuccess(response: Response<MemberVipAllBean>?) {
                    val t: MemberVipAllBean = response!!.body()
                    if (t.isSuccess) {
                        notBuyAdapter.setNewData(response.body().data.vipList)
                        txAdapter.setNewData(response.body().data.equityList)
                    }
                }
            })
    }

    private fun getMemberCouponApi() {
        OkGo.post<MemberCouponsBean>(HttpConstant.MEMBER_COUPON)
            .tag(this)
            .params("userId", userId)
            .execute(object : JsonCallback<MemberCouponsBean>() {
                override fun onSuccess(response: Response<MemberCouponsBean>?) {
                    val t: MemberCouponsBean = response!!.body()
                    if (t.isSuccess()) {
                        // Maps each server coupon to a display item holding its scope code, max
                        // count, free kilometers and effective time.
                        val list = arrayListOf<MemberCouponItemBean>()
                        val memberCoupon = response.body().data.memberCoupon
                        for (bean in memberCoupon) {
                            val item = MemberCouponItemBean()
                            item.code = bean.useScopeCode
                            item.count = bean.couponMaxNum
                            item.freeKilometer = bean.freeKilometer
                            item.date = bean.effectiveTime
                            list.add(item)
                        }
                        // An empty list hides the coupon heading row. The adapter still receives
                        // the empty list either way.
                        if (list.size == 0) {
                            requireView().findViewById<LinearLayout>(R.id.ll_yhqTitle).gone()
                        } else {
                            requireView().findViewById<LinearLayout>(R.id.ll_yhqTitle).visible()
                        }
                        couponAdapter?.setNewData(list)
                    }
                }
            })
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tvBuyRecord) {
            startActivity<BuyRecordActivity>()
        }
    }


    /**
     * Cancels the OkGo requests tagged with this fragment, so their callbacks do not reach
     * requireView, which throws once the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        OkGo.getInstance().cancelTag(this)
    }
}
