/*
 * A full-screen dialog pinned to the bottom of the screen collects three things for a delivery: a
 * goods category, a price band and a weight. It returns them to its listener as three strings. The
 * host fills the category list through setGoodType. onViewCreated then wires up a single-select
 * category grid, a range seek bar whose steps are multiplied by 100 to make a yuan label, and a
 * weight counter. It then requests system settings for a location. On success it sets the weight
 * default and calls setDefault, which re-applies any order passed in the arguments and overrides
 * those defaults.
 */
package com.torbevo.bl.dialogs

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format

import com.torbevo.bl.R
import com.torbevo.bl.adapters.GoodsTypeAdapter
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.beans.CallOrderBody
import com.torbevo.bl.beans.GoodsType
import com.torbevo.bl.beans.SystemSetting
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.views.CartNumberView
import com.torbevo.bl.views.RangeSeekBar
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.toast

class DeliveryGoodsInfoDialog : BaseDialogFragment<List<String>>() {

    /**
     * Price bounds in yuan, each being a seek bar step times 100. When both are zero, no price has
     * been chosen, and the Next button rejects that.
     */
    private var mMaxValue = 0
    private var mMinValue = 0
    private var systemSetting: SystemSetting? = null
    private val goodsTypeList by lazy { resources.getStringArray(R.array.goods_type) }
    /**
     * Backing list shared with goodsTypeAdapter. setGoodType replaces its contents in place, so
     * the adapter keeps the same list reference.
     */
    private val mGoodsType = arrayListOf<GoodsType>()
    private val goodsTypeAdapter by lazy {
        GoodsTypeAdapter(
            mGoodsType
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window fills the screen and outside touches do not cancel it, so tapping v_top above
        // the content is what dismisses it.
        dialog?.window?.setLayout(matchParent, matchParent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_delivery_goods_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val manager = FlexboxLayoutManager(context).apply { justifyContent = JustifyContent.SPACE_BETWEEN }
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = goodsTypeAdapter
        requireView().findViewById<TextView>(R.id.tvClose).setOnClickListener { dismissAllowingStateLoss() }
        requireView().findViewById<RangeSeekBar>(R.id.rsbPrice).setOnRangeChangedListener(object : RangeSeekBar.OnRangeChangedListener {
            override fun onRangeChanged(view: RangeSeekBar?, min: Float, max: Float, isFromUser: Boolean) {
                // Programmatic moves, such as setValue in setDefault, are ignored here so they do
                // not rewrite the label and bounds that setDefault sets itself.
                if (!isFromUser) {
                    return
                }
                val maxInt = max.toInt()
                val minInt = min.toInt()
                // Thumbs at 12 and 30 give "1200-3000元". Both at 25 give "2500元". Both at 100 give
                // "10000元以上". setDefault parses these exact formats back.
                if (maxInt == minInt) {
                    if (maxInt != 100) {
                        requireView().findViewById<TextView>(R.id.tvCurrentPrice).text = "${maxInt * 100}元"
                    } else {
                        requireView().findViewById<TextView>(R.id.tvCurrentPrice).text = "10000元以上"
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.tvCurrentPrice).text = "${minInt * 100}-${maxInt * 100}元"
                }
                mMaxValue = maxInt * 100
                mMinValue = minInt * 100
            }
        })
        // Single selection. Clicking the item that is already selected does nothing; otherwise
        // every item is cleared and only the clicked one is marked.
        goodsTypeAdapter.setOnItemClickListener { adapter, view, position ->
            val goodsType = mGoodsType[position]
            if (goodsType.isSelected) {
                return@setOnItemClickListener
            }
            mGoodsType.forEach { if (it.isSelected) it.isSelected = false }
            goodsType.isSelected = true
            goodsTypeAdapter.notifyDataSetChanged()
        }
        // Emits a list in a fixed order: "id,name,pos" of the chosen category, then the price
        // label, then the weight. The listener receives code 1.
        requireView().findViewById<TextView>(R.id.tvNext).setOnClickListener {
            val data = arrayListOf<String>()
            val selectData = mGoodsType.firstOrNull { it.isSelected }
            if (selectData == null) {
                requireActivity().toast("请选择品类")
                return@setOnClickListener
            }
            data.add("${selectData.id},${selectData.name},${selectData.pos}")
            // Only the case where both bounds are zero counts as unset. A range of 0-500 passes
            // because its max is non-zero.
            if (mMinValue == 0 && mMaxValue == 0) {
                requireActivity().toast("请选择商品价值")
                return@setOnClickListener
            }
            data.add(requireView().findViewById<TextView>(R.id.tvCurrentPrice).text.toString())
            val weight = requireView().findViewById<CartNumberView>(R.id.cartNumView).number
            data.add(weight.toString())
            dialogListener?.onClick(1, data)
            dismissAllowingStateLoss()
        }
        requireView().findViewById<View>(R.id.v_top).setOnClickListener { dismiss() }
        // Refreshes the adapter because setGoodType fills the list without notifying it.
        goodsTypeAdapter.notifyDataSetChanged()
        // The weight counter never goes below 1. getAppSetting later caps it at 25.
        requireView().findViewById<CartNumberView>(R.id.cartNumView).setMin(1)
        getAppSetting()
    }

    /**
     * Does not notify the adapter. Call it before the view is created so the refresh in
     * onViewCreated picks the data up.
     */
    fun setGoodType(data: ArrayList<GoodsType>) {
        mGoodsType.clear()
        mGoodsType.addAll(data)
    }

    // Restores the previous selection from the order passed in the arguments
    fun setDefault() {
        // In the shown code this runs only from the settings success callback, so saved values
        // overwrite the fetched weight default. itemType is used directly as an index into
        // mGoodsType, and -1 means no category.
        val arg = arguments
        if (arg != null && arg.containsKey("data")) {
            val data = arg.getSerializable("data") as CallOrderBody
            if (data.itemType != -1) {
                mGoodsType[data.itemType].isSelected = true
                goodsTypeAdapter.notifyDataSetChanged()
            }
            if (data.itemWeight != 0) {
                requireView().findViewById<CartNumberView>(R.id.cartNumView).setNumber(data.itemWeight)
            }
            if (!data.itemValue.isNullOrEmpty()) {
                requireView().findViewById<TextView>(R.id.tvCurrentPrice).text = data.itemValue
                // "1200-3000元" splits at '-'. "1200" becomes 12, and the text between '-' and the
                // trailing character, "3000", becomes 30. The seek bar is set to 12..30 and the
                // bounds to 1200 and 3000.
                if (data.itemValue?.contains("-")!!) {
                    val pos = data.itemValue!!.indexOf("-")
                    if (pos != -1) {
                        val minValue = data.itemValue!!.substring(0, pos).toInt() / 100
                        val max = data.itemValue!!.substring(pos + 1, data.itemValue!!.length - 1).toInt() / 100
                        requireView().findViewById<RangeSeekBar>(R.id.rsbPrice).setValue(minValue.toFloat(), max.toFloat())
                        mMaxValue = max * 100
                        mMinValue = minValue * 100
                    }
                } else if (data.itemValue == "10000元以上") {
                    mMaxValue = 10000
                    mMinValue = 10000
                    requireView().findViewById<RangeSeekBar>(R.id.rsbPrice).setValue(100f, 100f)
                } else {
                    // A single value such as "2500元" gives "2500" before '元', which becomes step
                    // 25. Both thumbs and both bounds use that step.
                    val pos = data.itemValue!!.indexOf("元")
                    if (pos != -1) {
                        val centerValue = data.itemValue!!.substring(0, pos).toInt() / 100
                        mMaxValue = centerValue * 100
                        mMinValue = mMaxValue
                        requireView().findViewById<RangeSeekBar>(R.id.rsbPrice).setValue(centerValue.toFloat(), centerValue.toFloat())
                    }
                }
            }
        }
    }

    private fun getAppSetting() {
        val latTemp: Double
        val lngTemp: Double

        // A findlat of exactly zero is treated as no searched location, so the stored lat/lng are
        // used instead.
        if (MApplication.findlat == 0.toDouble()) {
            latTemp = MApplication.lat
            lngTemp = MApplication.lng
        } else {
            latTemp = MApplication.findlat
            lngTemp = MApplication.findlng
        }

        Api.get()
            .postDouble("user/tSystemSet/getSystemSet", mapOf(Pair("latitude", latTemp), Pair("longitude", lngTemp)))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<SystemSetting>(this, null) {
                override fun onSuccess(result: SystemSetting?, msg: String?) {
                    systemSetting = result
                    // basicsWeight is truncated to an Int, and 0 is used when the setting or the
                    // field is null. The counter's maximum is fixed at 25, matching the label
                    // below.
                    requireView().findViewById<CartNumberView>(R.id.cartNumView).setNumber((systemSetting?.basicsWeight ?: 0.0).toInt())
                    requireView().findViewById<CartNumberView>(R.id.cartNumView).setMax(25)
                    requireView().findViewById<TextView>(R.id.tvWeightInfo).text =
                            systemSetting?.basicsWeight.format() + "公斤内不加价最大" + 25 + "公斤"
                    // Runs last so that a previously saved order overrides the defaults just
                    // applied.
                    setDefault()
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(id: Int, msg: String) {
                    super.onError(id, msg)
                }
            })
    }
}
