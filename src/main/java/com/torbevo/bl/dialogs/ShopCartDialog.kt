/*
 * Shows the cart's goods in a full-width dialog at the bottom of the screen, where the user can
 * change quantities, empty the cart or settle. onViewCreated sets up the list and the click
 * handlers, then reads "shop" and "data" from the arguments. getData fills mGoods, and
 * onNumberChange recomputes the badge, price and settle button from it. Quantity changes report to
 * dialogListener with code -4, and any dismissal reports -3. Settling either returns the goods to
 * the host activity or opens DiscoverSettlementActivity, whose result code 12 closes both the
 * dialog and the host.
 */
package com.torbevo.bl.dialogs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.adapters.ShopGoodsAdapter
import com.torbevo.bl.beans.Goods
import com.torbevo.bl.beans.Shop
import com.torbevo.bl.ui.DiscoverSettlementActivity
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ShopCartDialog : BaseDialogFragment<Goods>() {

    private var shop: Shop? = null
    /**
     * Read lazily from the arguments; it is 0 when there are no arguments or no "type" key, and
     * only 1 selects the return-to-caller settlement path.
     */
    private val type: Int by lazy { arguments?.getInt("type", 0) ?: 0 }
    /**
     * Every change to this list is followed by notifyDataSetChanged on the adapter it was given.
     */
    private val mGoods = arrayListOf<Goods>()
    private val shopGoodsAdapter: ShopGoodsAdapter by lazy { ShopGoodsAdapter(mGoods) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Width fills the screen and height wraps the content; with bottom gravity the dialog sits
        // at the bottom edge.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.dialog_shop_cart_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.setElevation(getView()!!.findViewById(R.id.rlBottom), requireActivity().dip(5).toFloat())
        getView()!!.findViewById<RecyclerView>(R.id.mRecyclerView).setHasFixedSize(true)
        getView()!!.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(context!!)
        getView()!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = shopGoodsAdapter
        shopGoodsAdapter.onNumberChange = object : ShopGoodsAdapter.OnNumberChange {
            override fun onChanged(good: Goods) {
                // Goods whose count drops to zero or below are removed, so the list only shows
                // positive counts. The steps run in order: refresh, notify with -4, recompute
                // totals, and dismiss once the list is empty.
                if (good != null && good.count <= 0) {
                    mGoods.remove(good)
                }
                shopGoodsAdapter.notifyDataSetChanged()
                dialogListener?.onClick(-4, good)
                onNumberChange()
                if (mGoods.isEmpty()) {
                    dismissAllowingStateLoss()
                }
            }
        }
        getView()!!.findViewById<TextView>(R.id.tvClear).setOnClickListener {
            // Counts are zeroed on each Goods object before the list is emptied. No -4 callback is
            // sent here; the listener only gets the -3 from onDismiss.
            mGoods.forEach {
                it.count = 0
            }
            mGoods.clear()
            shopGoodsAdapter.notifyDataSetChanged()
            dismissAllowingStateLoss()
        }
        getView()!!.findViewById<TextView>(R.id.tvSettlement).setOnClickListener {
            // Only goods with a positive count are settled; with none, the click does nothing.
            val counts = mGoods.filter { it.count > 0 }
            if (counts.isEmpty()) {
                return@setOnClickListener
            }
            // Nothing happens when no shop was passed in the arguments.
            shop?.let { bean ->
                if (type == 1) {
                    // With type 1, the shop and the settled goods go back to the host activity as
                    // its OK result, and that activity finishes.
                    val intent = Intent()
                    intent.putExtra("shop", bean as Parcelable)
                    intent.putParcelableArrayListExtra("goods", ArrayList(counts))
                    activity?.setResult(Activity.RESULT_OK, intent)
                    activity?.finish()
                } else {
                    // Request code 0 is matched in onActivityResult.
                    startActivityForResult(AnkoInternals.createIntent(requireActivity(),
                            DiscoverSettlementActivity::class.java,
                            arrayOf("data" to counts, "shop" to bean)), 0)
                }
            }
        }
        // The shop is read after the listeners are set, but within the same call, so it is in
        // place before any click can arrive.
        if (arguments != null && arguments!!.containsKey("shop")) {
            shop = arguments?.getParcelable("shop") as Shop
        }
        getData()
    }

    private fun getData() {
        mGoods.clear()
        if (arguments != null && arguments!!.containsKey("data")) {
            val goods = arguments!!.getParcelableArrayList<Goods>("data") ?: arrayListOf()
            mGoods.addAll(goods)
        }
        shopGoodsAdapter.notifyDataSetChanged()
        // With four or more items, the height is fixed at three 118dp rows (354dp) and the list
        // scrolls. With fewer items, the list wraps its content.
        if (mGoods.size >= 4) {
            getView()!!.findViewById<RecyclerView>(R.id.mRecyclerView).layoutParams.height = requireActivity().dip(118) * 3
        } else {
            getView()!!.findViewById<RecyclerView>(R.id.mRecyclerView).layoutParams.height = wrapContent
        }
        getView()!!.findViewById<RecyclerView>(R.id.mRecyclerView).requestLayout()
        onNumberChange()
    }

    private fun onNumberChange() {
        // number counts distinct goods with a positive count, not units. For example, counts 2 and
        // 3 at prices 1.5 and 4.0 give number 2 and price 15.0, shown as "¥15.00".
        var number = 0
        var price = 0.0
        mGoods.forEach {
            if (it.count > 0) {
                number++
                price += it.goodsPrice * it.count
            }
        }
        getView()!!.findViewById<TextView>(R.id.tvShopCart).isSelected = number > 0
        // The badge shows at most 99.
        getView()!!.findViewById<TextView>(R.id.tvCount).text = "${if (number <= 99) number else 99}"
        if (number > 0) {
            getView()!!.findViewById<TextView>(R.id.tvCount).visible()
        } else {
            getView()!!.findViewById<TextView>(R.id.tvCount).gone()
        }
        getView()!!.findViewById<TextView>(R.id.tvPrice).text = "¥${price.format("#0.00")}"
        // A zero total blanks the price and shows it smaller and not bold; settling is enabled
        // only while the price is above zero.
        if (price <= 0) {
            getView()!!.findViewById<TextView>(R.id.tvPrice).text = ""
            getView()!!.findViewById<TextView>(R.id.tvPrice).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
            getView()!!.findViewById<TextView>(R.id.tvPrice).paint.isFakeBoldText = false
        } else {
            getView()!!.findViewById<TextView>(R.id.tvPrice).text = "¥${price.format("#0.00")}"
            getView()!!.findViewById<TextView>(R.id.tvPrice).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
            getView()!!.findViewById<TextView>(R.id.tvPrice).paint.isFakeBoldText = true
        }
        getView()!!.findViewById<TextView>(R.id.tvSettlement).isEnabled = price > 0
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The listener is notified before the base dismissal runs, whatever caused the dismissal.
        dialogListener?.onClick(-3, null)
        super.onDismiss(dialog)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 12 from the settlement screen closes this dialog, passes 12 on as the host
        // activity's result, and finishes the host.
        if (requestCode == 0 && resultCode == 12) {
            dismissAllowingStateLoss()
            activity?.setResult(12)
            activity?.finish()
        }
    }
}
