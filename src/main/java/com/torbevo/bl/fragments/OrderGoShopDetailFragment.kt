/*
 * Shows the detail screen of a single go-to-shop order, meaning one where the customer visits the
 * merchant and redeems a code. The order comes in through the fragment arguments and is drawn into
 * a RecyclerView: a header holds the shop, redeem code and status, the goods rows hold the items,
 * and a footer holds prices, timestamps and cancellation details. The first time the fragment
 * becomes visible it wires the adapter and the two bottom buttons, then calls refreshUI once.
 * refreshUI first resets the views through defaultAllView and then reveals only what the order
 * status needs. The click handlers read the same status to choose their action, so button labels
 * and actions must be kept in step.
 */
package com.torbevo.bl.fragments

import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.adapters.SettlementGoodsAdapter
import com.torbevo.bl.beans.Goods
import com.torbevo.bl.beans.Order
import com.torbevo.bl.dialogs.ConfirmDialog
import com.torbevo.bl.ui.mine.MineEvaluateActivity
import com.torbevo.bl.ui.user.OrderDetailActivity
import kotlinx.android.synthetic.main.footer_order_go_shop_detail.view.*
import kotlinx.android.synthetic.main.fragment_order_recycler_detail.*
import kotlinx.android.synthetic.main.header_order_go_shop_detail.view.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class OrderGoShopDetailFragment : BaseFragment() {

    /**
     * Reason labels for cancellations by the helper (status 6). The last entry is treated as a
     * free-text slot, so the order's own description is shown instead of the label. This is lazy
     * because resources are only available once the fragment is attached.
     */
    private val cancelReasons2 by lazy { resources.getStringArray(R.array.cancel_reason_helper) }
    /**
     * Reason labels for cancellations by the customer (status 5). They are only used when the
     * order's description is exactly "无".
     */
    private val reasonsShop by lazy { resources.getStringArray(R.array.cancel_reason_shop) }
    private val shopCategory by lazy { resources.getStringArray(R.array.shop_category) }

    /**
     * Setup has to run in this order. The order must be read from the arguments before refreshUI,
     * and the header and footer must be attached before the adapter is notified. If there is no
     * "data" argument, the order stays the default Order().
     */
    override fun onFirstVisibleToUser() {
        Log.e("Tag", "OrderGoShopDetailFragment")
        // The bottom bar gets an elevation of 5dp, converted to pixels through the activity's
        // density.
        ViewCompat.setElevation(rlBottom, requireActivity().dip(5).toFloat())
        this.arguments?.let {
            if (it.containsKey("data")) {
                // If the "data" key is present but holds no Order, the !! throws here instead of
                // letting a null order through.
                order = arguments?.getParcelable("data")!!
            }
        }
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        this.mRecyclerView.adapter = goodsAdapter
        // Calling setHeaderView and setFooterView here is the first access to the lazy header and
        // footer views. That inflates them against mRecyclerView, which must already exist from
        // the content layout.
        goodsAdapter.setHeaderView(headerView)
        goodsAdapter.setFooterView(footerView)
        tvAction1.setOnClickListener {
            // tvAction1 is labelled "删除订单" by refreshUI for statuses 4, 5, 6, 7, 8 and 14, and
            // "立即支付" for status 0. These cases match those labels. For any other status the button
            // is hidden and the click does nothing.
            when (order.orderStatus) {

                4, 5, 6, 7, 8, 14 -> {
                    val dialog = ConfirmDialog().withArguments("msg" to "您确定要删除该订单吗？")
                    // The host activity deletes the order only when the dialog reports type 1. Any
                    // other type simply closes the dialog.
                    dialog.setDialogListener { type, _ ->
                        if (type == 1) {
                            // The action is delegated to the host. If this fragment sits in any
                            // activity other than OrderDetailActivity, the click is silently
                            // ignored.
                            if (activity is OrderDetailActivity) {
                                (activity as OrderDetailActivity).deleteOrder()
                            }
                        }
                    }
                    dialog.show(childFragmentManager, "cd")
                }
                0 -> {
                    if (activity is OrderDetailActivity) {
                        (activity as OrderDetailActivity).showPayDialog()
                    }
                }
                else -> {
                }
            }
        }
        tvAction.setOnClickListener {

            // Statuses 12, 13, 14 and 16 call the merchant after confirmation, 4 opens the rating ("立即评价").
            // Every other status asks the host activity to contact the platform.
            when (order.orderStatus) {
                // Request code 2 marks the result coming back from the rating screen. The extras
                // pass along the order, helper and merchant identity that the rating screen needs.
                4 -> startActivityForResult<MineEvaluateActivity>(2, "id" to order.id, "helperId" to order.helperId,
                    "ORDER_TYPE" to order.orderType, "BUSINESS_ID" to order.merchantId, "BUSINESS_NAME" to order.name, "BUSINESS_IMG" to order.merchantLogo)
                12, 13, 14, 16 -> {
                    val dialog = ConfirmDialog().withArguments("msg" to "确定要联系商家吗？")
                    dialog.setDialogListener { type, _ ->
                        if (type == 1) {
                            callPhone(order.merchantPhone)
                        }
                    }
                    dialog.show(childFragmentManager, "cd")
                }
                else -> {
                    if (activity is OrderDetailActivity) {
                        (activity as OrderDetailActivity).contactPlatform()
                    }
                }
            }

        }

        // Toggles between showing two items and showing all of them. For example, with 5 goods:
        // first click shows 2, so the list is collapsed to two; next click shows 2, so it expands
        // to all 5. refreshUI only shows this link when there are more than two goods.
        footerView.tvSeeAll.setOnClickListener {
            if (mGoods.size > 2) {
                mGoods.clear()
                // subList returns a view, so addAll copies the two elements into mGoods. mAllGoods
                // is never exposed to the adapter.
                mGoods.addAll(mAllGoods.subList(0, 2))
                footerView.tvSeeAll.text = "查看全部"

            } else {
                mGoods.clear()
                mGoods.addAll(mAllGoods)
                footerView.tvSeeAll.text = "收起"
            }
            // The adapter holds mGoods itself, so the in-place change needs an explicit notify to
            // redraw.
            goodsAdapter.notifyDataSetChanged()
        }

        refreshUI()
    }

    /**
     * Fills the header and footer from order and sets the bottom buttons and the status hint. It
     * only adds to mGoods and does not clear it, and it relies on being called once after the
     * adapter is attached.
     */
    private fun refreshUI() {
        headerView.tvShopAddress.text = order.name
        headerView.tvTicketState.visible()
        headerView.tv_hxm.visible()
        headerView.tvTicketNumber.visible()
        // Status 0 (unpaid) hides the redeem-code block entirely. Statuses 4 and 14 mark the code
        // as used, and every other status marks it as pending.
        when (order.orderStatus) {
            14, 4 -> {
                headerView.tvTicketState.text = "兑换码(已核销)"
            }
            0 -> {
                headerView.tvTicketState.text = "兑换码(待核销)"
                headerView.tvTicketState.gone()
                headerView.tv_hxm.gone()
                headerView.tvTicketNumber.gone()
            }
            else -> {
                headerView.tvTicketState.text = "兑换码(待核销)"
            }
        }
        headerView.tvTicketNumber.text = order.redeemCode
        headerView.tvOrderTime.text = order.parseCreateTime()
        headerView.tvOrderState.apply {
            text = order.stateStr()
            // stateColor is a color resource id that is resolved against the context. It is not a
            // raw color value.
            setTextColor(ContextCompat.getColor(this@OrderGoShopDetailFragment.context!!, order.stateColor))
        }

        headerView.tvShopName.visible()
        if (order.buyType >= shopCategory.size) {
            shopCategory.size
        }
        headerView.tvShopName.text = order.name

        mAllGoods.clear()
        // A null goodsList leaves both lists empty, so the see-all link is hidden.
        order.goodsList?.let { mAllGoods.addAll(it) }

        if (mAllGoods.size > 2) {
            mGoods.addAll(mAllGoods.subList(0, 2))
            footerView.tvSeeAll.visible()
        } else {
            mGoods.addAll(mAllGoods)
            footerView.tvSeeAll.gone()
        }
        goodsAdapter.notifyDataSetChanged()
        footerView.tvOrderNo1.text = order.outTradeNo

        footerView.tvGoodsPrice1.text = "¥${order.goodsAmount.format("#0.00")}"

        footerView.tvCouponPrice1.text = "已优惠${order.couponMerCost.format("#0.00")}元"

        footerView.tvPayPrice1.text = "¥${order.paymentPrice.format("#0.00")}"

        // Everything conditional is hidden and restyled first. The timestamp checks below and the
        // status branches then only ever turn views on.
        defaultAllView()

        if (order.orderRemark.isNullOrEmpty()) {
            footerView.tvOrderRemark.gone()
            footerView.tvOrderRemark1.gone()
        } else {
            footerView.tvOrderRemark.visible()
            footerView.tvOrderRemark1.visible()
            footerView.tvOrderRemark1.text = order.orderRemark
        }

        footerView.tvPayTime1.text = order.payTime
        if (!order.payTime.isNullOrEmpty()) {
            footerView.tvPayTime.visible()
            footerView.tvPayTime1.visible()
        }
        footerView.tvTakeTime1.text = order.merchantReceiptTime
        if (!order.merchantReceiptTime.isNullOrEmpty()) {
            footerView.tvTakeTime.visible()
            footerView.tvTakeTime1.visible()
        }
        if (!order.haveGoodsTime.isNullOrEmpty()) {
            footerView.tvGoodsReadyTime.visible()
            footerView.tvGoodsReadyTime1.visible()
            footerView.tvGoodsReadyTime1.text = order.haveGoodsTime
        }
        // Recomputes the goods amount on the shared Goods objects. Each item's goodsPrice becomes
        // its totalPrice and its originalPrice is scaled by count. For example, 2 × 3.00 gives
        // 6.00, which is added to goodsAmount. mGoods holds the same objects, so the final notify
        // redraws the rows with these values.
        order.goodsAmount = 0.0
        order.goodsList?.forEach {
            it.goodsPrice = it.totalPrice
            it.originalPrice *= it.count
            order.goodsAmount += it.originalPrice
        }

        // isMons is nullable. A value of 3.0 shows "-3.0元" and null shows "0元". Visibility uses !=
        // 0.0, so a null value still shows the row.
        footerView.helper_discount_tv1.text = String.format("%s元", order.isMons?.times(-1.0) ?: 0)
        footerView.helper_discount_ll1.visibility = if (order.isMons != 0.0) View.VISIBLE else View.GONE
        footerView.line2.visibility = footerView.helper_discount_ll1.visibility
        // fullSub is negated in the same way, for example 5.0 shows "-5.0元". The row appears only
        // for a positive reduction, and line1 follows its visibility.
        footerView.discountv.text = String.format("%s元", order.fullSub.times(-1.0))
        footerView.discount.visibility = if (order.fullSub > 0.0) View.VISIBLE else View.GONE
        footerView.line1.visibility = footerView.discount.visibility

        footerView.tvUseTime1.text = order.writeOffTime
        if (!order.writeOffTime.isNullOrEmpty()) {
            footerView.tvUseTime.visible()
            footerView.tvUseTime1.visible()
        }

        when (order.orderStatus) {
            0 -> {
                this@OrderGoShopDetailFragment.tvAction1.visible()
                this@OrderGoShopDetailFragment.tvAction1.text = "立即支付"
                // Indexes count into the string. For "请支付¥12.50", the color span starts at 3, the
                // ¥ sign, and the size-16 span starts at 4, the first digit. Both run to the end
                // of the string.
                val state = "请支付¥${order.paymentPrice.format("#0.00")}"
                val span = SpanBuilder(state)
                this@OrderGoShopDetailFragment.tvOrderStateInfo.text = span.color(
                    context!!,
                    3,
                    state.length,
                    R.color.colorAccent
                )
                    .size(4, state.length, 16).build()
            }

            // tvAction starts as "联系商家". Statuses 1 and 9 relabel it "联系平台", which matches its
            // click falling into the contact-platform branch.
            1, 4, 9, 12, 13, 14 -> {
                this@OrderGoShopDetailFragment.tvAction.visible()
                this@OrderGoShopDetailFragment.tvAction.text = "联系商家"
                when (order.orderStatus) {
                    12 -> {
                        this@OrderGoShopDetailFragment.tvOrderStateInfo.text = "商家准备中，请耐心等待～"
                    }
                    13 -> {
                        this@OrderGoShopDetailFragment.tvOrderStateInfo.text = "商家准备中，请耐心等待～"
                    }
                    9, 1 -> {
                        this@OrderGoShopDetailFragment.tvOrderStateInfo.text = "正在通知商家，请耐心等待～"
                        this@OrderGoShopDetailFragment.tvAction.text = "联系平台"
                    }
                    4, 14 -> {
                        this@OrderGoShopDetailFragment.tvOrderStateInfo.text = ""
                        tvAction1.visible()
                        tvAction1.text = "删除订单"
                        // Only status 4 gets the rating button. Status 14 keeps the "联系商家" label
                        // set above, so tvAction still calls the merchant for it.
                        if (order.orderStatus == 4) {
                            tvAction.visible()
                            tvAction.text = "立即评价"
                        }

                        // Completed orders swap the default styles: delete gets the grey outline,
                        // and the remaining action gets the accent outline.
                        this.tvAction1.apply {
                            setBackgroundResource(R.drawable.shape_33_line_4r)
                            setTextColor(
                                ContextCompat.getColor(this@OrderGoShopDetailFragment.context!!, R.color.color_33)
                            )

                        }
                        this.tvAction.apply {
                            setBackgroundResource(R.drawable.shape_accent_line_4r)
                            setTextColor(
                                ContextCompat.getColor(this@OrderGoShopDetailFragment.context!!, R.color.colorAccent)
                            )

                        }
                    }
                    else -> {
                        this@OrderGoShopDetailFragment.tvAction.text = "联系平台"
                    }
                }
            }

            5, 6, 7, 8 -> {
                tvAction1.visible()
                tvAction1.text = "删除订单"
                tvAction1.apply {
                    this.setBackgroundResource(R.drawable.shape_33_line_4r)
                    this.setTextColor(ContextCompat.getColor(this@OrderGoShopDetailFragment.context!!, R.color.color_33))
                }
                // rlCancel was hidden by defaultAllView and is shown only for these cancelled
                // statuses. Each inner case fills in who cancelled, when, and why.
                footerView.rlCancel.visible()
                when (order.orderStatus) {
                    5 -> {

                        footerView.tvCancelBy1.text = "客户取消"
                        footerView.tvCancelTime1.text = order.userCancelTime
                        // A missing reason code becomes -1, which hides both reason views.
                        val cancel1 = order.cancelOrderReason ?: -1
                        if (cancel1 == -1) {
                            footerView.tvCancelReason.gone()
                            footerView.tvCancelReason1.gone()
                        } else {
                            footerView.tvCancelReason.visible()
                            footerView.tvCancelReason1.visible()
                            var cancel = cancel1
                            // Codes of 3 or more fall back to index 2 of reasonsShop. For example,
                            // a code of 5 shows reasonsShop[2]. The label is used only when the
                            // description is "无"; otherwise the description text wins.
                            if (cancel >= 3) {
                                cancel = 2
                            }
                            if (TextUtils.equals(order.cancelOrderDescription, "无")) {
                                footerView.tvCancelReason1.text = reasonsShop[cancel]
                            } else {
                                footerView.tvCancelReason1.text = order.cancelOrderDescription
                            }
                        }
                    }
                    7 -> {
                        footerView.tvCancelBy1.text = "商家取消"
                        footerView.tvCancelTime1.text = order.merchantCancelTime
                        footerView.tvCancelReason1.text =
                            order.cancelOrderDescription
                        footerView.tvCancelReason.visible()
                        footerView.tvCancelReason1.visible()
                    }
                    6 -> {
                        footerView.tvCancelBy1.text = "帮手取消"
                        footerView.tvCancelTime1.text = order.helperCancelTime
                        val cancel1 = order.cancelOrderReason ?: -1

                        if (cancel1 == -1) {
                            footerView.tvCancelReason.gone()
                            footerView.tvCancelReason1.gone()
                        } else {
                            footerView.tvCancelReason.visible()
                            footerView.tvCancelReason1.visible()
                            var cancel = cancel1
                            // Codes past the end are clamped to the last index, and that index
                            // shows the free-text description. For example, with four labels a
                            // code of 7 becomes 3 and shows cancelOrderDescription.
                            if (cancel > cancelReasons2.size - 1) {
                                cancel = cancelReasons2.size - 1
                            }
                            footerView.tvCancelReason1.text = if (cancel == cancelReasons2.size - 1) {
                                order.cancelOrderDescription
                            } else {
                                cancelReasons2[cancel]
                            }
                        }
                    }
                    else -> {
                        footerView.tvCancelBy1.text = "平台取消"
                        footerView.tvCancelReason1.text = order.cancelOrderDescription
                        footerView.tvCancelTime1.text = order.platformCancelTime
                        footerView.tvCancelReason.visible()
                        footerView.tvCancelReason1.visible()
                    }
                }

            }
            16 -> {
                this@OrderGoShopDetailFragment.tvAction.visible()
                this@OrderGoShopDetailFragment.tvAction.text = "联系商家"
                // isHaveGoods is compared as a string. Only "0" gives the waiting-for-you message,
                // and any other value, including null, gives the preparing message.
                if (order.isHaveGoods == "0") {
                    this@OrderGoShopDetailFragment.tvOrderStateInfo.text = "商家等待您的到来～"
                } else {
                    this@OrderGoShopDetailFragment.tvOrderStateInfo.text = "商家准备中，请耐心等待～"
                }
                this.tvAction.apply {
                    setBackgroundResource(R.drawable.shape_accent_line_4r)
                    setTextColor(
                        ContextCompat.getColor(this@OrderGoShopDetailFragment.context!!, R.color.colorAccent)
                    )
                }
            }
        }

        goodsAdapter.notifyDataSetChanged()
    }

    /**
     * This is public and mutable, and refreshUI also changes the goods figures inside it. The
     * default empty Order is used when no argument was passed.
     */
    var order: Order = Order()
    private val mAllGoods = ArrayList<Goods>()
    /**
     * This is the subset that is actually displayed, and it is the list the adapter is bound to.
     * mAllGoods keeps the full list for the see-all toggle.
     */
    private val mGoods = ArrayList<Goods>()
    private val goodsAdapter by lazy { SettlementGoodsAdapter(mGoods) }

    /**
     * Restores the baseline: both bottom buttons are hidden, tvAction1 gets the filled accent
     * style and tvAction the grey outline. The footer's evaluate, cancel and timestamp rows are
     * also hidden. refreshUI depends on this running before any branch makes views visible.
     */
    private fun defaultAllView() {
        this@OrderGoShopDetailFragment.tvOrderStateInfo.text = ""
        this@OrderGoShopDetailFragment.tvAction1.gone()
        this@OrderGoShopDetailFragment.tvAction1.apply {
            setBackgroundResource(R.drawable.shape_accent_4r)
            setTextColor(
                ContextCompat.getColor(
                    this@OrderGoShopDetailFragment.context!!,
                    R.color.white
                )
            )

        }
        this@OrderGoShopDetailFragment.tvAction.gone()
        this@OrderGoShopDetailFragment.tvAction.apply {
            setBackgroundResource(R.drawable.shape_33_line_4r)
            setTextColor(
                ContextCompat.getColor(
                    this@OrderGoShopDetailFragment.context!!,
                    R.color.color_33
                )
            )

        }
        footerView.llEvaluate.gone()
        footerView.rlCancel.gone()
        footerView.tvPayTime.gone()
        footerView.tvPayTime1.gone()
        footerView.tvTakeTime.gone()
        footerView.tvTakeTime1.gone()
        footerView.tvGoodsReadyTime.gone()
        footerView.tvGoodsReadyTime1.gone()
        footerView.tvUseTime.gone()
        footerView.tvUseTime1.gone()
    }

    /**
     * This layout supplies rlBottom, mRecyclerView, tvAction, tvAction1 and tvOrderStateInfo,
     * which are reached through the synthetic imports.
     */
    override fun contentViewId(): Int = R.layout.fragment_order_recycler_detail

    /**
     * The header is inflated with mRecyclerView as the parent but not attached, so it gets
     * RecyclerView layout params. The adapter adds it as a header view. The footer below follows
     * the same pattern.
     */
    private val headerView by lazy {
        layoutInflater.inflate(
            R.layout.header_order_go_shop_detail,
            mRecyclerView,
            false
        )
    }
    private val footerView by lazy {
        layoutInflater.inflate(
            R.layout.footer_order_go_shop_detail,
            mRecyclerView,
            false
        )
    }

}
