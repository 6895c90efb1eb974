/*
 * Shows a popup where the user picks one option per specification group and a purchase quantity,
 * then reports the choice to a listener. setNewData fills a flat list of group headers and options
 * and resets the quantity. It then calls mix, which rebuilds the comma-joined id string specStr
 * and the displayed prices from the checked options. Tapping an option in the grid keeps one
 * checked option per group and reruns mix. The confirm button checks the quantity and the number
 * of chosen ids against maxSpecificationCount, then dismisses the popup and calls OnSureListener,
 * so setNewData and setOnSureListener need to be called before the user interacts.
 */
package com.torbevo.bl.ui.widget

import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import cn.kt.baselib.utils.format

import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.beans.SpecificationAllBean
import com.torbevo.bl.beans.SpecificationBean
import com.torbevo.bl.ui.widget.adapter.SpecificationAllAdapter
import com.torbevo.bl.utils.ImgLoadUtil
import com.torbevo.bl.utils.OtherTool
import com.torbevo.bl.utils.ToastUtil

import me.jessyan.autosize.utils.ScreenUtils

import org.jetbrains.anko.matchParent

class ChooseSpecificationPopupWindow(context: Activity) : PopupWindow() {

    /**
     * Adapter starts empty; setNewData later hands it mData, and the click handler reads its rows
     * back by position.
     */
    private val sAdapter: SpecificationAllAdapter by lazy {
        SpecificationAllAdapter(context, ArrayList<SpecificationAllBean>())
    }
    private val mData = ArrayList<SpecificationAllBean>()
    private var mContext: Context = context
    private var rvSpecification: RecyclerView? = null
    /**
     * Upper limit for the plus button; setNewData replaces it with maxNum.
     */
    private var mMaxNum: Int = 999
    private var goodsNowPrice: Double = 0.0
    private var goodsOldPrice: Double = 0.0
    private var tv_specificationNowPrice: TextView? = null
    private var tv_specificationOldPrice: TextView? = null
    private var tv_specificationStock: TextView? = null
    private var iv_specification: ImageView? = null
    private var tv_number: TextView? = null
    /**
     * Number of ids specStr must hold before confirm accepts the choice.
     */
    private var maxSpecificationCount: Int = 0
    /**
     * Comma-separated ids of the checked options, rebuilt by mix; empty when nothing is checked.
     */
    private var specStr: String = ""

    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.choose_specification_pupup_window, null, false)
        this.contentView = contentView
        width = matchParent
        // Height is 0.8 times index 1 of the screen size, e.g. 2000 px gives 1600.
        height = (ScreenUtils.getScreenSize(context)[1] * 0.8).toInt()
        // A non-null background lets the outside-touch setting dismiss the window on older Android
        // versions.
        setBackgroundDrawable(BitmapDrawable())
        isOutsideTouchable = true
        isFocusable = true
        isTouchable = true

        rvSpecification = contentView.findViewById(R.id.rv_specificationPop)
        // Two-column staggered grid holding both header rows and option rows.
        rvSpecification!!.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        rvSpecification!!.adapter = sAdapter
        animationStyle = R.style.take_photo_anim
        tv_specificationNowPrice = contentView.findViewById(R.id.tv_specificationNowPrice)
        tv_specificationOldPrice = contentView.findViewById(R.id.tv_specificationOldPrice)
        tv_specificationStock = contentView.findViewById(R.id.tv_specificationStock)
        tv_number = contentView.findViewById(R.id.tv_number)
        iv_specification = contentView.findViewById(R.id.iv_specification)

        // Assigning flags replaces the paint's other flags with strike-through alone.
        tv_specificationOldPrice!!.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG

        // Rejects a zero quantity, then requires specStr to hold at least maxSpecificationCount
        // ids before dismissing and reporting; a non-empty commodityId selects sureWithId over
        // sure.
        contentView.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            if (buyNum == 0) {
                ToastUtil.show("请选择商品购买数量")
                return@setOnClickListener
            }
            if (specStr.isNotEmpty()) {
                if (specStr.contains(",")) {
                    // Example: specStr "12,34" splits into 2 ids, so with maxSpecificationCount 3
                    // the toast is shown and the popup stays open.
                    if (specStr.split(",").size < maxSpecificationCount) {
                        ToastUtil.show("请选择商品属性")
                        return@setOnClickListener
                    } else {
                        dismiss()
                        if (TextUtils.isEmpty(commodityId)) {
                            mSureListener!!.sure(buyNum, specStr)
                        } else {
                            mSureListener!!.sureWithId(buyNum, specStr, commodityId)
                        }
                    }
                } else {
                    // Without a comma specStr holds one id, so this passes only when at most one
                    // group is required.
                    if (1 < maxSpecificationCount) {
                        ToastUtil.show("请选择商品属性")
                        return@setOnClickListener
                    } else {
                        dismiss()
                        if (null != mSureListener) {
                            if (TextUtils.isEmpty(commodityId)) {
                                mSureListener!!.sure(buyNum, specStr)
                            } else {
                                mSureListener!!.sureWithId(buyNum, specStr, commodityId)
                            }
                        }
                    }
                }
            } else {
                ToastUtil.show("请选择商品属性")
            }
        }

        contentView.findViewById<ImageView>(R.id.iv_specificationDismiss).setOnClickListener {
            dismiss()
        }

        // Minus stops at 0 rather than 1, so a zero quantity is possible and is caught by the
        // confirm check.
        contentView.findViewById<ImageView>(R.id.iv_down).setOnClickListener {
            if (buyNum > 0) {
                buyNum--
                tv_number!!.text = buyNum.toString()
            }
        }

        // Plus stays within mMaxNum: with mMaxNum 3 and buyNum 3 the stock toast is shown; the
        // buyNum == 0 branch is reached only when mMaxNum is 0 or less.
        contentView.findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            if (mMaxNum > buyNum) {
                buyNum++
                tv_number!!.text = buyNum.toString()
            } else if (buyNum == 0) {
                ToastUtil.show("当前库存不足, 您可以试试选择其他规格(^.^)")
            } else {
                ToastUtil.show("库存不足!")
            }
        }

        // Restores full background alpha on the context whenever the window closes, whichever
        // control closed it.
        setOnDismissListener {
            OtherTool.setBackgroundAlpha(1.0f, context)
        }

        sAdapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            override fun click(i: Int) {
                val bean: SpecificationAllBean = sAdapter.getItem(i) as SpecificationAllBean
                // Only option rows (viewType 2) react; header rows (viewType 1) are ignored.
                if (bean.viewType == 2) {
                    val parentPos = bean.parentPos
                    // Unchecks every other row with the same parentPos, so the tapped group ends
                    // with one checked option, then refreshes the grid and recomputes specStr and
                    // prices.
                    for (j in 0 until sAdapter.itemCount) {
                        if ((sAdapter.getItem(j) as SpecificationAllBean).parentPos == parentPos) {
                            if (j == i) {
                                (sAdapter.getItem(j) as SpecificationAllBean).check = true
                            } else {
                                (sAdapter.getItem(j) as SpecificationAllBean).check = false
                            }
                        }
                    }
                    sAdapter.notifyDataSetChanged()
                    mix()
                }
            }
        })
    }

    // Joins the ids of the checked specs into specStr and adds their prices to the base prices
    private fun mix() {
        // Collects the num of each checked option; its size decides whether the labels are
        // refreshed.
        val list = ArrayList<Int>()
        specStr = ""
        // Starting from the base prices on every call keeps spec prices from piling up across
        // repeated calls.
        var goodsNowPrices: Double = goodsNowPrice
        var goodsOldPrices: Double = goodsOldPrice
        mData.forEach {
            if (it.check) {
                list.add(it.num)
                // Each id gets a leading comma that is stripped below, e.g. ",12,34" becomes
                // "12,34".
                specStr += "," + it.id
                // Both prices receive the same add-on: base 10.00 with checked specPrice 2.5 and
                // 1.0 shows ¥13.50.
                goodsNowPrices += it.specPrice
                goodsOldPrices += it.specPrice
            }
        }
        if (specStr.isNotEmpty()) {
            specStr = specStr.substring(1)
        }
        // Labels change only when at least one option is checked; otherwise the prices set by
        // setNewData stay.
        if (list.size > 0) {
            tv_number!!.text = buyNum.toString()
            tv_specificationNowPrice!!.text = "¥" + format(goodsNowPrices, "#0.00")
            tv_specificationOldPrice!!.text = "¥" + format(goodsOldPrices, "#0.00")
        }
    }

    /**
     * Purchase quantity, kept between 0 and mMaxNum by the buttons and reset by setNewData.
     */
    private var buyNum: Int = 0

    /**
     * When non-empty, confirm reports through sureWithId; only the second setNewData overload
     * assigns it.
     */
    private var commodityId: String = ""

    /**
     * Rebuilds the flat list: each group adds a header row, then its options tagged with the group
     * index as parentPos. The first option of each group is checked by default. The quantity then
     * becomes 1 if there is stock and 0 otherwise, and mix derives specStr and prices from those
     * defaults.
     */
    fun setNewData(data: SpecificationBean, goodUrl: String, goodsNowPrice: Double, goodsOldPrice: Double, maxNum: Int, maxSpecificationCount: Int) {
        mData.clear()
        mMaxNum = maxNum
        this.goodsNowPrice = goodsNowPrice
        this.goodsOldPrice = goodsOldPrice
        tv_specificationStock!!.text = "库存: " + mMaxNum
        this.maxSpecificationCount = maxSpecificationCount
        if (mMaxNum == 0) {
            buyNum = 0
        }
        if (mMaxNum < buyNum) {
            buyNum = mMaxNum
        }
        tv_number!!.text = buyNum.toString()

        for (i in 0 until data.data.size) {
            val bean = SpecificationAllBean()
            bean.viewType = 1
            bean.name = data.data[i].name
            mData.add(bean)
            for (j in 0 until data.data[i].goodsSpecList.size) {
                val newBean = SpecificationAllBean()
                newBean.viewType = 2
                newBean.parentPos = i
                // Checking the first option means every group with at least one option contributes
                // one id to specStr right away.
                newBean.check = j == 0
                newBean.name = data.data[i].goodsSpecList[j].specName
                newBean.id = data.data[i].goodsSpecList[j].id
                newBean.imgUrl = data.data[i].goodsSpecList[j].img
                newBean.num = data.data[i].goodsSpecList[j].num
                newBean.specPrice = data.data[i].goodsSpecList[j].specPrice
                mData.add(newBean)
            }
            sAdapter.setNewData(mData)
        }
        tv_specificationNowPrice?.apply {
            text = "¥" + format(goodsNowPrice, "#0.00")
            tv_specificationOldPrice!!.text = "¥" + format(goodsOldPrice, "#0.00")

            ImgLoadUtil.getInstance().display(mContext, iv_specification, goodUrl)
            mMaxNum = maxNum
            tv_specificationStock!!.text = "库存: " + mMaxNum
            this@ChooseSpecificationPopupWindow.maxSpecificationCount = maxSpecificationCount
        }
        // Example: maxNum 5 gives quantity 1; maxNum 0 gives 0, so confirm then shows the
        // zero-quantity toast.
        if (mMaxNum > 0) {
            buyNum = 1
        } else {
            buyNum = 0
        }
        tv_number!!.text = buyNum.toString()
        mix()
    }

    /**
     * Same steps as the other overload, but it also stores commodityId, which routes confirm to
     * sureWithId.
     */
    fun setNewData(commodityId: String, data: SpecificationBean, goodUrl: String, goodsNowPrice: Double, goodsOldPrice: Double, maxNum: Int, maxSpecificationCount: Int) {
        mData.clear()
        this.goodsNowPrice = goodsNowPrice
        this.goodsOldPrice = goodsOldPrice
        mMaxNum = maxNum
        this.commodityId = commodityId
        tv_specificationStock!!.text = "库存: " + mMaxNum
        this.maxSpecificationCount = maxSpecificationCount
        if (mMaxNum == 0) {
            buyNum = 0
        }
        if (mMaxNum < buyNum) {
            buyNum = mMaxNum
        }
        tv_number!!.text = buyNum.toString()

        for (i in 0 until data.data.size) {
            val bean = SpecificationAllBean()
            bean.viewType = 1
            bean.name = data.data[i].name
            mData.add(bean)
            for (j in 0 until data.data[i].goodsSpecList.size) {
                val newBean = SpecificationAllBean()
                newBean.viewType = 2
                newBean.parentPos = i
                newBean.check = j == 0
                newBean.name = data.data[i].goodsSpecList[j].specName
                newBean.id = data.data[i].goodsSpecList[j].id
                newBean.imgUrl = data.data[i].goodsSpecList[j].img
                newBean.num = data.data[i].goodsSpecList[j].num
                newBean.specPrice = data.data[i].goodsSpecList[j].specPrice
                mData.add(newBean)
            }
            sAdapter.setNewData(mData)
        }
        tv_specificationNowPrice?.apply {
            text = "¥" + format(goodsNowPrice, "#0.00")
            tv_specificationOldPrice!!.text = "¥" + format(goodsOldPrice, "#0.00")

            ImgLoadUtil.getInstance().display(mContext, iv_specification, goodUrl)
            mMaxNum = maxNum
            tv_specificationStock!!.text = "库存: " + mMaxNum
            this@ChooseSpecificationPopupWindow.maxSpecificationCount = maxSpecificationCount
        }
        if (mMaxNum > 0) {
            buyNum = 1
        } else {
            buyNum = 0
        }
        tv_number!!.text = buyNum.toString()
        mix()
    }

    /**
     * Invoked only from the confirm handler, after dismiss.
     */
    private var mSureListener: OnSureListener? = null

    /**
     * sure receives the quantity and specStr; sureWithId also receives the commodityId passed to
     * setNewData.
     */
    interface OnSureListener {
        fun sure(count: Int, specStr: String)
        fun sureWithId(count: Int, specStr: String, commodityId: String)
    }


    fun setOnSureListener(listener: OnSureListener) {
        mSureListener = listener
    }
}
