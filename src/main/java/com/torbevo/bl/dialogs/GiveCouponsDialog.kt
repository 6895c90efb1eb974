/*
 * Shows a centred dialog listing the coupons passed in the "data" argument, with the list's
 * visible height capped at two rows. The coupons are copied into mCoupons, which the lazily built
 * adapter reads. Tapping an item's llUse view switches a MainActivity host to tab 0 and closes the
 * dialog, while the close button only dismisses.
 */
package com.torbevo.bl.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.screenWidth
import com.torbevo.bl.R
import com.torbevo.bl.adapters.CouponAdapter
import com.torbevo.bl.beans.Coupon
import com.torbevo.bl.ui.MainActivity
import kotlinx.android.synthetic.main.dialog_give_coupons.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.wrapContent

class GiveCouponsDialog : BaseDialogFragment<String>() {
    /**
     * This is the backing list shared with couponAdapter, and it is refilled in place so the
     * adapter keeps the same reference.
     */
    private val mCoupons = ArrayList<Coupon>()
    
    private val couponAdapter: CouponAdapter by lazy { CouponAdapter(mCoupons,R.layout.item_list_coupon_small) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The width is 85% of the screen, which is 918 px on a 1080 px screen.
        dialog?.window?.setLayout((screenWidth() * 0.85f).toInt(), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_give_coupons, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecyclerView.adapter = couponAdapter
        couponAdapter.setOnItemChildClickListener { _, v, _ ->
            if (v.id == R.id.llUse){
                if (activity is MainActivity){
                    (activity as MainActivity).switchTab(0)
                }
                // The dialog is dismissed whatever the host, even when no tab switch took place.
                dismissAllowingStateLoss()
            }
        }

        tvClose.setOnClickListener {  dismissAllowingStateLoss() }

        getData()
    }

    private fun getData(){
        // The list is cleared first so a repeated call does not duplicate entries. Without a
        // "data" argument it stays empty.
        mCoupons.clear()
        if (arguments?.containsKey("data") == true) {
            val data: ArrayList<Coupon> = arguments?.getParcelableArrayList("data") ?: ArrayList()
            mCoupons.addAll(data)
            couponAdapter.notifyDataSetChanged()
        }
        // show at most two items' height, the rest scrolls
        if (mCoupons.size > 2){
            // Each of the two rows is 115 dp, so at density 2.0 that is 230 px per row and 460 px
            // in all.
            mRecyclerView.layoutParams.height = requireActivity().dip(115) * 2
            mRecyclerView.requestLayout()
        }
    }

}
