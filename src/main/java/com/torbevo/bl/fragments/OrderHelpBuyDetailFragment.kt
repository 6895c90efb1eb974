/*
 * Shows one order's details in a recycler list, with a header for addresses and state, the goods
 * list, a footer and two bottom action buttons. onFirstVisibleToUser takes the Order from the
 * arguments, wires the listeners and picks the footer by buyWay. It ends with refreshUI, which
 * sets the header text and the button labels for the current orderStatus. The click handlers then
 * read the same orderStatus, so each label matches the action it triggers. Paying, deleting,
 * contacting the platform and refreshing are handed to OrderDetailActivity, but only when that is
 * the host.
 */
package com.torbevo.bl.fragments

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.hidePhone
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.screenWidth
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.adapters.SettlementGoodsAdapter
import com.torbevo.bl.beans.Goods
import com.torbevo.bl.beans.Order
import com.torbevo.bl.dialogs.ConfirmDialog
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.CostDetailActivity
import com.torbevo.bl.ui.mine.MineEvaluateActivity
import com.torbevo.bl.ui.mine.MineHelperLocationActivity
import com.torbevo.bl.ui.user.OrderDetailActivity
import com.torbevo.bl.views.HelpBuyFooterView
import com.torbevo.bl.views.HelpBuyFooterView2

import com.tencent.mmkv.MMKV

import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

import kotlinx.android.synthetic.main.fragment_order_recycler_detail.*
import kotlinx.android.synthetic.main.header_order_help_buy_detail.view.*

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.textColor

class OrderHelpBuyDetailFragment : BaseFragment() {
  /**
   * mAllGoods holds every goods item of the order; mGoods is the list the adapter shows, either
   * the first two items or all of them, so it is changed in place and followed by
   * notifyDataSetChanged.
   */
  internal val mAllGoods = ArrayList<Goods>()
  internal val mGoods = ArrayList<Goods>()
  /**
   * Created on first access and bound to mGoods itself, so later changes to mGoods reach the list
   * without making a new adapter.
   */
  internal val goodsAdapter: SettlementGoodsAdapter by lazy { SettlementGoodsAdapter(mGoods).apply { refresh(true) } }
  private val headerView: View by lazy {
    // Passing mRecyclerView with attachToRoot false gives the header the recycler's layout params;
    // the lazy inflate must not run before the view exists.
    layoutInflater.inflate(R.layout.header_order_help_buy_detail, mRecyclerView, false)
  }
  /**
   * Only one footer is attached, footerView when buyWay is not 0 and footerView2 when it is, and
   * refreshUI updates only that one.
   */
  private val footerView: HelpBuyFooterView by lazy { HelpBuyFooterView(requireContext()) }
  private val footerView2: HelpBuyFooterView2 by lazy { HelpBuyFooterView2(requireContext()) }
  /**
   * Stays a default Order unless the arguments carry "data".
   */
  internal var order: Order = Order()
  /**
   * Read once from the default MMKV store under "imToken"; later changes to the stored token are
   * not seen by this fragment.
   */
  internal val imToken: String by lazy {
    MMKV.defaultMMKV().decodeString("imToken")
  }

  override fun onFirstVisibleToUser() {
    Log.e("Tag", "OrderHelpBuyDetailFragment")
    // Converts 5dp to pixels for the bottom bar's shadow.
    ViewCompat.setElevation(rlBottom, requireActivity().dip(5).toFloat())

    arguments?.run {
      if (containsKey("data"))
        // If "data" is present but null, the !! throws here and the fragment fails to start.
        order = getParcelable<Order>("data")!!
    }

    // Reacts only for status 0. It opens the cost breakdown with the call-order body, a coupon
    // flag and goodsAmount, which refreshGoodsUI recalculates for merchant orders.
    tvOrderStateInfo.setOnClickListener {
      when (order.orderStatus) {
        0 -> {
          CostDetailActivity@ startActivity<CostDetailActivity>("data" to order.castCallOrderBody(), "coupon" to true, "goodsAmount" to order.goodsAmount)
        }
      }
    }

    // The branches follow the labels set in refreshUI: status 0 pays, statuses 2, 3 and 16 show
    // the helper's location, and the finished or cancelled statuses delete.
    tvAction1.setOnClickListener {
      when (order.orderStatus) {
        0 -> {
          if (activity is OrderDetailActivity) {
            (activity as OrderDetailActivity).showPayDialog()
          }
        }
        // Passes the route coordinates, the delivery address and the helper's id, name and phone
        // to the location screen.
        3 -> {
          if (order.orderType == 4) {
            MineHelperLocationActivity@ startActivity<MineHelperLocationActivity>("order_id" to order.id, "start_lat" to order.startLatitude,
                "start_lng" to order.startLongitude, "end_lat" to order.endLatitude, "end_lng" to order.endLongitude, "user_address" to order.endAddressStr(),
                "helper_id" to order.helperId, "helper_name" to order.helperName, "helper_mobile" to order.contactNumber, "order_type" to order.orderType, "sendAtTime" to order.helpeTime)
          } else {
            MineHelperLocationActivity@ startActivity<MineHelperLocationActivity>("order_id" to order.id, "start_lat" to order.startLatitude,
                "start_lng" to order.startLongitude, "end_lat" to order.endLatitude, "end_lng" to order.endLongitude, "user_address" to order.endAddressStr(),
                "helper_id" to order.helperId, "helper_name" to order.helperName, "helper_mobile" to order.contactNumber, "order_type" to order.orderType, "sendAtTime" to order.helpeTime)
          }
        }
        2 -> {
          if (order.orderType == 4) {
            MineHelperLocationActivity@ startActivity<MineHelperLocationActivity>("order_id" to order.id, "start_lat" to order.startLatitude,
                "start_lng" to order.startLongitude, "end_lat" to order.endLatitude, "end_lng" to order.endLongitude, "user_address" to order.endAddressStr(),
                "helper_id" to order.helperId, "helper_name" to order.helperName, "helper_mobile" to order.contactNumber, "order_type" to order.orderType, "sendAtTime" to order.helpeTime)
          } else {
            MineHelperLocationActivity@ startActivity<MineHelperLocationActivity>("order_id" to order.id, "start_lat" to order.startLatitude,
                "start_lng" to order.startLongitude, "end_lat" to order.endLatitude, "end_lng" to order.endLongitude, "user_address" to order.endAddressStr(),
                "helper_id" to order.helperId, "helper_name" to order.helperName, "helper_mobile" to order.contactNumber, "order_type" to order.orderType, "sendAtTime" to order.helpeTime)
          }
        }
        // Asks for confirmation first; only which == 1 deletes the order, and only when the host
        // is OrderDetailActivity.
        4, 5, 6, 7, 8, 14 -> {
          ConfirmDialog().withArguments("msg" to "您确定要删除该订单吗？").apply {
            setDialogListener { which, _ ->
              if (which == 1) {
                if (this@OrderHelpBuyDetailFragment.activity is OrderDetailActivity) {
                  (this@OrderHelpBuyDetailFragment.activity as OrderDetailActivity).deleteOrder()
                }
              }
            }
          }.show(childFragmentManager, "cd")
        }
        16 -> {
          if (order.orderType == 4) {
            MineHelperLocationActivity@ startActivity<MineHelperLocationActivity>("order_id" to order.id, "start_lat" to order.startLatitude,
                "start_lng" to order.startLongitude, "end_lat" to order.endLatitude, "end_lng" to order.endLongitude, "user_address" to order.endAddressStr(),
                "helper_id" to order.helperId, "helper_name" to order.helperName, "helper_mobile" to order.contactNumber, "order_type" to order.orderType, "sendAtTime" to order.helpeTime)
          } else {
            MineHelperLocationActivity@ startActivity<MineHelperLocationActivity>("order_id" to order.id, "start_lat" to order.startLatitude,
                "start_lng" to order.startLongitude, "end_lat" to order.endLatitude, "end_lng" to order.endLongitude, "user_address" to order.endAddressStr(),
                "helper_id" to order.helperId, "helper_name" to order.helperName, "helper_mobile" to order.contactNumber, "order_type" to order.orderType, "sendAtTime" to order.helpeTime)
          }
        }
      }
    }

    // Status 1 contacts the platform, status 4 opens the review screen, and statuses 2, 3, 9 and
    // 20 call the merchant.
    tvAction.setOnClickListener {
      when (order.orderStatus) {
        2, 3 -> {
          contactShop()
        }
        4 -> {
          // Loads the latest order from the server before the review screen opens. The extras come
          // from that fresh copy, but the type check reads this fragment's order.
          getOrderDetail(order) {
            val pairs:Array<Pair<String,Any?>> = if (4==order.orderType){
              arrayOf("id" to it.id, "helperId" to it.helperId, "ORDER_TYPE" to it.orderType,
                  "BUSINESS_ID" to it.merchantId, "BUSINESS_NAME" to it.name, "BUSINESS_IMG" to it.merchantLogo)
            }else{
              arrayOf("id" to it.id, "helperId" to it.helperId, "ORDER_TYPE" to it.orderType)
            }
            // Request code 2 is the value onActivityResult checks before it refreshes the order.
            startActivityForResult<MineEvaluateActivity>(2, *pairs)
          }
        }
        1 -> {
          if (activity is OrderDetailActivity) {
            (activity as OrderDetailActivity).contactPlatform()
          }
        }
        9, 20 -> {
          contactShop()
        }
      }
    }

    mRecyclerView.setHasFixedSize(true)
    mRecyclerView.layoutManager = LinearLayoutManager(context)
    mRecyclerView.adapter = goodsAdapter
    goodsAdapter.setHeaderView(headerView)
    // buyWay 0 is a merchant order, which gets footerView2 and a goods list that can collapse.
    // Other orders get footerView, and refreshGoodsUI is not called for them, so their goods list
    // stays empty.
    if (order.buyWay == 0){
      headerView.tvOrderType.text = "商家订单"
      goodsAdapter.setFooterView(footerView2)
      footerView2.setOnChildClick {
        when (it.id) {
          R.id.tvAction -> {
            contactRider()
          }
          R.id.llHelperGroup -> {
            // Connects to the chat service with the cached token on each tap. Only onSuccess acts:
            // it opens a private chat with the helper, and errors or a bad token give no feedback.
            RongIM.connect(imToken, object : RongIMClient.ConnectCallbackEx() {
              // 数据库打开回调
              override fun OnDatabaseOpened(databaseOpenStatus: RongIMClient.DatabaseOpenStatus) {}

              override fun onSuccess(userid: String) {
                // If the fragment has been detached by the time the callback runs, there is no
                // context and the chat is not opened.
                RongIM.getInstance().startConversation(context ?: return, Conversation.ConversationType.PRIVATE,
                    order.helperId, order.helperName)
              }

              override fun onError(errorCode: RongIMClient.ErrorCode) {
              }

              // token失效的回调
              override fun onTokenIncorrect() {}
            })
          }
          // Toggles between two items and the full list. With five goods it shows 2, then 5 after
          // a tap, then 2 again; with two or fewer goods, every tap shows all of them.
          R.id.tvShowGroup -> {
            if (mGoods.size > 2) {
              mGoods.clear()
              mGoods.addAll(mAllGoods.subList(0, 2))
              if (it is TextView) {
                it.text = "查看全部"
              }
            } else {
              mGoods.clear()
              mGoods.addAll(mAllGoods)
              if (it is TextView) {
                it.text = "收起"
              }
            }
            goodsAdapter.notifyDataSetChanged()
          }
        }
      }
      // Fills the goods lists before refreshUI runs, so the first layout already contains the
      // items.
      refreshGoodsUI()
    } else {
      headerView.tvOrderType.text = "帮我买"
      footerView.setOnChildClick {
        when (it.id) {
          R.id.llHelperGroup -> {
            RongIM.connect(imToken, object : RongIMClient.ConnectCallbackEx() {
              // 数据库打开回调
              override fun OnDatabaseOpened(databaseOpenStatus: RongIMClient.DatabaseOpenStatus) {}

              override fun onSuccess(userid: String) {
                RongIM.getInstance().startConversation(context ?: return, Conversation.ConversationType.PRIVATE,
                    order.helperId, order.helperName)
              }

              override fun onError(errorCode: RongIMClient.ErrorCode) {
              }

              // token失效的回调
              override fun onTokenIncorrect() {}
            })
          }
          R.id.tvAction -> {
            contactRider()
          }
        }
      }
      goodsAdapter.setFooterView(footerView)
    }
    refreshUI()
  }

  /**
   * Runs three checks in order before it dials: an empty phone number, a cancelled order (statuses
   * 5 to 8) and a window after completion (statuses 4 and 14). Any failed check shows a toast and
   * returns.
   */
  internal fun contactRider(){
    if (order.contactNumber.isEmpty()){
      Toast.makeText(requireActivity(), "已不能联系帮手", Toast.LENGTH_SHORT).show()
      return
    }
    when (order.orderStatus){
      5, 6, 7, 8 -> {
        Toast.makeText(requireActivity(), "订单已取消，不能联系帮手！如有需要请联系平台！", Toast.LENGTH_SHORT).show()
        return
      }
      4, 14 -> {
        // Uses the server's sysDate rather than the device clock to measure the time since
        // delivery.
        val endTime = order.deliverTime.parserTime()
        val now = order.sysDate.parserTime()
        val second = (now - endTime) / 1000
        // Subtracts 720 minutes in seconds (43200). Delivery at 10:00 and a server time of 23:00
        // give 46800 - 43200 = 3600 > 0, so the call is blocked; at exactly 12 hours the result is
        // 0 and the call is allowed.
        val hour = second-720 * 60
        if (hour>0){
          Toast.makeText(requireActivity(), "订单已完成超过12小时，不能再联系帮手", Toast.LENGTH_SHORT).show()
          return
        }
      }
    }
    callPhone(order.contactNumber)
  }

  /**
   * The confirm dialog shows the merchant's phone number masked by hidePhone; the full number is
   * dialled only when which == 1.
   */
  internal fun contactShop(){
    ConfirmDialog().withArguments("title" to "联系商家", "msg" to order.merchantPhone.hidePhone()).apply {
      setDialogListener { which, _ ->
        if (which == 1) {
          this@OrderHelpBuyDetailFragment.callPhone(order.merchantPhone)
        }
      }
    }.show(childFragmentManager, "cd")
  }

  /**
   * First sets the header for buyWay. Then it hides both buttons and gives them default colours,
   * so each status branch below only changes what differs.
   */
  private fun refreshUI() {
    if (order.buyWay == 1) {
      headerView.tvType.visible()
      // The address leaves 115dp of the screen width for the tvType label when that label is
      // shown, and only 45dp when it is hidden.
      headerView.tvAddress.maxWidth = screenWidth() - requireActivity().dip(115)
    } else {
      headerView.tvAddress.maxWidth = screenWidth() - requireActivity().dip(45)
      headerView.tvType.gone()
    }
    // buyWay 0 shows the shop name, 1 shows the pickup address, and any other value shows fixed
    // text.
    headerView.tvAddress.text = when (order.buyWay) {
      0 -> order.name
      1 -> order.startAddressStr()
      else -> "帮手就近购买"
    }
    headerView.tvOrderType.text = if (order.buyWay == 0) "商家订单" else "帮我买"
    headerView.tvOrderTime.text = order.parseCreateTime()
    headerView.tvOrderState.text = order.stateStr()
    // context!! assumes the fragment is attached, which holds while this runs from
    // onFirstVisibleToUser.
    headerView.tvOrderState.textColor = ContextCompat.getColor(context!!, order.stateColor)
    headerView.tvEndAddress.text = order.endAddressStr()
    headerView.tvEndUserInfo.text = order.endUserInfo()
    // Merchant orders swap the address row for the shop name; both branches pass the order to the
    // footer that was attached earlier.
    if (order.buyWay == 0) {
      headerView.llAddress.gone()
      headerView.tvShopName.visible()
      headerView.tvShopName.text = order.name
      footerView2.update(order)
    } else {
      headerView.llAddress.visible()
      footerView.update(order)
    }

    tvOrderStateInfo.text = ""
    tvAction1.gone()
    tvAction1.backgroundResource = R.drawable.shape_accent_4r
    tvAction1.textColor = ContextCompat.getColor(context!!, R.color.white)
    tvAction.gone()
    tvAction.backgroundResource = R.drawable.shape_33_line_4r
    tvAction.textColor = ContextCompat.getColor(context!!, R.color.color_33)
    when (order.orderStatus) {
      0 -> {
        tvAction1.visible()
        tvAction1.text = "立即支付"
        // The span offsets are counted from the end of the string, so they follow the price's
        // length. For 12.5 the text "¥12.50" gives a 14-character string, so the accent span runs
        // from 3 to 10 and the grey and size spans start at 9.
        val s = "请支付¥${format(order.paymentPrice, "#0.00")}查看明细>"
        tvOrderStateInfo.text = SpanBuilder(s).color(context!!, 3, s.length - 4, R.color.colorAccent).color(context!!, s.length - 5, s.length, R.color.color_99).size(4, s.length - 5, 16).build()
      }
      16 -> {
        tvAction1.visible()
        tvAction1.text = "帮手位置"

        // isHaveGoods is compared as the string "0"; any other value, null included, shows the
        // second message.
        tvOrderStateInfo.text = if (order.isHaveGoods == "0") "商家已备货，等待帮手上门取货～" else "商家备货中，请耐心等待～"
      }
      9, 20 -> {
        tvAction.visible()
        tvAction.text = "联系商家"
        tvOrderStateInfo.text = "正在通知商家，请耐心等待～"
        tvAction.backgroundResource = R.drawable.shape_accent_line_4r
        tvAction.textColor = ContextCompat.getColor(context!!, R.color.colorAccent)
      }
      // Statuses 2 and 3 show the location and contact buttons under a progress message. Statuses
      // 4 and 14 clear that message, show delete and restyle both buttons. Only status 4 also
      // offers a review.
      2, 3, 4, 14 -> {
        if (order.orderStatus == 2 || order.orderStatus == 3) {
          tvAction1.visible()
          tvAction1.text = "帮手位置"
          tvAction.visible()
          tvAction.text = "联系商家"
        }
        tvOrderStateInfo.text = "帮手正在全力以赴，请稍候～"
        if (order.orderStatus == 4 || order.orderStatus == 14) {
          tvOrderStateInfo.text = ""
          tvAction1.visible()
          tvAction1.text = "删除订单"
          if (order.orderStatus == 4) {
            tvAction.visible()
            tvAction.text = "立即评价"
          }
          tvAction1.backgroundResource = R.drawable.shape_33_line_4r
          tvAction1.textColor = ContextCompat.getColor(context!!, R.color.color_33)
          tvAction.backgroundResource = R.drawable.shape_accent_line_4r
          tvAction.textColor = ContextCompat.getColor(context!!, R.color.colorAccent)
        }
      }
      1 -> {
        tvAction.visible()
        tvAction.text = "联系平台"
        tvOrderStateInfo.text = "正在为您匹配帮手，请耐心等待～"
      }
      // Cancelled orders only offer deletion, styled as the secondary outline button.
      5, 6, 7, 8 -> {
        tvAction1.visible()
        tvAction1.text = "删除订单"
        tvAction1.backgroundResource = R.drawable.shape_33_line_4r
        tvAction1.textColor = ContextCompat.getColor(context!!, R.color.color_33)
      }
    }
  }

  /**
   * Copies totalPrice into goodsPrice and sets goodsAmount to the sum of originalPrice. For items
   * priced 10, 20 and 5 at their original price, goodsAmount becomes 35 and two of the three items
   * are shown. mGoods is not cleared here, only added to.
   */
  private fun refreshGoodsUI() {
    mAllGoods.clear()
    order.goodsAmount = 0.0
    order.goodsList?.forEach {
      it.goodsPrice = it.totalPrice
      order.goodsAmount += it.originalPrice
    }
    order.goodsList?.run { mAllGoods.addAll(this) }
    if (mAllGoods.size > 2) {
      mGoods.addAll(mAllGoods.subList(0, 2))
    } else {
      mGoods.addAll(mAllGoods)
    }
    goodsAdapter.notifyDataSetChanged()
  }

  /**
   * Only a successful result from the review screen (request code 2) asks the host activity to
   * reload the order.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (resultCode == Activity.RESULT_OK && requestCode == 2 && activity is OrderDetailActivity) {
      (activity as OrderDetailActivity).refreshOrder()
    }
  }

  /**
   * Shows a dialog that cannot be dismissed, then posts the order id. next runs only when the
   * response carries a non-null Order, so an empty success does nothing.
   */
  internal fun getOrderDetail(order: Order, next: (Order) -> Unit) {
    showDialog(null, false)
    Api.get().post("user/orderRecord/getOrderDetail", mapOf("orderRecordId" to order.id))
        .defaultScheduler().subscribe(object : RespSubscriber<Order>(this, null) {
          override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
          }

          override fun onSuccess(data: Order?, msg: String?) {
            data?.let { next(it) }
          }

          // Overrides showToast to return true for this request.
          override fun showToast(): Boolean = true
        })
  }

  /**
   * The layout that provides mRecyclerView, rlBottom, tvOrderStateInfo, tvAction and tvAction1
   * through the synthetic imports.
   */
  override fun contentViewId(): Int = R.layout.fragment_order_recycler_detail
}
