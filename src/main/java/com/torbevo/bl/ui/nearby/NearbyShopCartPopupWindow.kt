/*
 * Shows a nearby shop's cart in a popup: the item list, total price, packing fee, item-count
 * badge, a settlement button and a collapsible `full`/`fullSub` banner. The constructor inflates
 * the layout and wires the views. The host pushes the whole cart state through `setNewData` after
 * each change. User actions go back through the `OnShopCartListener` registered with
 * `setOnShopCartListener`: add and delete clicks from the adapter become `change` calls, and
 * `clear` and `settlement` are passed straight on. Tapping the cart icon dismisses the popup, and
 * any dismissal sets the activity's background alpha back to 1.
 */
package com.torbevo.bl.ui.nearby

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.beans.nearby.NearbyShopCartBean
import com.torbevo.bl.ui.nearby.adapter.NearbyShopCartAdapter
import com.torbevo.bl.utils.OtherTool

import me.jessyan.autosize.utils.ScreenUtils

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class NearbyShopCartPopupWindow(context: Activity) : PopupWindow(){
    /**
     * The adapter is created lazily with an empty list, the first time `onCreate` touches it, and
     * it keeps the constructor's activity as its context.
     */
    private val mAdapter by lazy { NearbyShopCartAdapter(context, mutableListOf()) }
    private val mContext: Activity = context
    private var mListener: OnShopCartListener? = null
    private lateinit var rvShopCart : RecyclerView
    /**
     * These three banner views are nullable and always read with safe calls, unlike the `lateinit`
     * views below.
     */
    private var full_rl : RelativeLayout? = null
    private var full_tv : TextView? = null
    private lateinit var expand_iv : ImageView
    private var full_sub_tv : TextView? = null
    private lateinit var tvPrice : TextView//实际价格
    private lateinit var ivShopCart : ImageView
    private lateinit var tvCount : TextView
    private lateinit var tvSettlement : TextView
    private lateinit var tvBzfPrice : TextView
    /**
     * Running `onCreate` during construction assigns every `lateinit` view before any `setNewData`
     * or listener call can reach it.
     */
    init {
        onCreate(context)
    }
    private fun onCreate(context: Activity){
        val view = LayoutInflater.from(context).inflate(R.layout.nearby_shop_cart_popup_window, null, false)
        contentView = view
        width = matchParent
        height = wrapContent
        // On older Android releases, a non-null background drawable is needed for
        // `isOutsideTouchable` to dismiss the popup on outside taps.
        setBackgroundDrawable(BitmapDrawable())
        isOutsideTouchable = true
        isFocusable = true
        isTouchable = true
        full_rl = view.findViewById(R.id.full_rl)
        full_tv = view.findViewById(R.id.full_tv)
        expand_iv = view.findViewById(R.id.expand_iv)
        full_sub_tv = view.findViewById(R.id.full_sub_tv)
        rvShopCart = view.findViewById(R.id.rv_shopCart)
        tvPrice = view.findViewById(R.id.tv_price)
        ivShopCart = view.findViewById(R.id.iv_shopCart)
        tvCount = view.findViewById(R.id.tv_count)
        tvSettlement = view.findViewById(R.id.tv_settlement)
        tvBzfPrice = view.findViewById(R.id.tv_bzfPrice)
        rvShopCart.layoutManager = LinearLayoutManager(context)
        rvShopCart.adapter = mAdapter
        mAdapter.setOnChildClickListener(object : BaseAdapter.OnChildClickListener {
            override fun click(view: View?, position: Int) {
                // The clicked row is read from the adapter at the reported position and cast to a
                // shopping-list entry.
                val item = mAdapter.getItem(position) as NearbyShopCartBean.DataBean.ShoppingListBean
                // `view!!` throws if the adapter reports a click without a view.
                when(view!!.id){
                    R.id.tv_addCart ->{
                        if(mListener != null){
                            // The add button sends type 127 with the row's card, spec and goods
                            // ids. The listener decides what the value means.
                            mListener!!.change(item.cardId,127,item.specId,item.goodsId)
                        }
                    }
                    R.id.tv_delete_food ->{
                        if(mListener != null){
                            // The delete button sends type -128 for the same row.
                            mListener!!.change(item.cardId,-128,item.specId,item.goodsId)
                        }
                    }
                }
            }
        })
        // Whatever the dismissal path (outside touch, cart icon, or a `dismiss` call), the
        // activity's background alpha is set back to fully opaque.
        setOnDismissListener {
            OtherTool.setBackgroundAlpha(1f,context)
        }
        view.findViewById<LinearLayout>(R.id.ll_clear).setOnClickListener {
            if(mListener != null){
                mListener!!.clear()
            }
        }
        tvSettlement.setOnClickListener {
            if(mListener != null){
                mListener!!.settlement()
            }
        }
        ivShopCart.setOnClickListener {
            dismiss()
        }
    }

    @SuppressLint("SetTextI18n")
    fun setNewData(data : NearbyShopCartBean,enable: Boolean,text:CharSequence){
        // If the payload or its list is null, the method returns before touching any view, so the
        // popup keeps its previous contents.
        if(data.data == null || data.data.shoppingList == null){
            return
        }
        // With 4 or more items, the list height is capped at 40% of the screen height; for
        // example, a 1920 px tall screen gives 768 px. With fewer items, the list wraps its
        // content. `requestLayout` applies either choice.
        if(4 <= data.data.shoppingList.size){
            val localLayoutParams = rvShopCart.layoutParams
            localLayoutParams.height = (ScreenUtils.getScreenSize(mContext)[1]*0.4).toInt()
        }else{
            rvShopCart.layoutParams.height = wrapContent
        }
        rvShopCart.requestLayout()
        tvPrice.text = "¥${data.data.all.sumPrice.toDouble().format("#0.00")}"
        tvBzfPrice.text = "¥${data.data.packingPrice.toDouble().format("0.00")}"
        // A positive `sumNum` shows the count badge and the checked cart icon. Zero or a negative
        // count hides the badge and shows the gray icon.
        if(data.data.all.sumNum>0){
            tvCount.visible()
            ivShopCart.setImageResource(R.mipmap.shop_cart_checked)
            tvCount.text = data.data.all.sumNum.toString()
        }else{
            tvCount.gone()
            ivShopCart.setImageResource(R.mipmap.shop_cart_gray)
        }

        mAdapter.setNewData(data.data.shoppingList)
        // The caller's flag drives both the selected and enabled states of the settlement button,
        // and the caller also supplies its label.
        tvSettlement.isSelected = enable
        tvSettlement.isEnabled = enable
        tvSettlement.text = text
        full_tv?.text = data.data.full
        full_sub_tv?.text = data.data.fullSub
        if (data.data.fullSub != null && data.data.fullSub == "") {
            full_tv?.visibility = View.VISIBLE
        } else {
            full_tv?.visibility = View.GONE
        }
        // The expand arrow appears only when both `full` and `fullSub` are non-null and non-empty.
        if (data.data.full != null && data.data.full != "" && data.data.fullSub != null && data.data.fullSub != "") {
            expand_iv.visibility = View.VISIBLE
        } else {
            expand_iv.visibility = View.GONE
        }
        if (data.data.full != null && data.data.fullSub != null && data.data.fullSub != "" && data.data.full != "") {
            full_rl?.setOnClickListener {
                // Each tap on the banner toggles `full_tv`: hiding it shows the `expand_down`
                // arrow, and showing it shows `expand_up`.
                if (full_tv != null && full_tv!!.visibility == View.VISIBLE) {
                    if (full_tv != null) full_tv!!.visibility = View.GONE
                    expand_iv.setImageResource(R.mipmap.expand_down)
                } else {
                    if (full_tv != null) full_tv!!.visibility = View.VISIBLE
                    expand_iv.setImageResource(R.mipmap.expand_up)
                }
            }
        }
    }
    /**
     * Replaces any earlier listener. Until one is set, clear, settlement and quantity clicks do
     * nothing.
     */
    fun setOnShopCartListener(lis : OnShopCartListener){
        this.mListener = lis
    }
    interface OnShopCartListener{
        //移除购物车中商品
        fun clear()
        //改变购物车中商品数量
        fun change(cardId : String,type : Byte,specStr : String,commodityId:String)
        //去结算
        fun settlement()
    }

}
