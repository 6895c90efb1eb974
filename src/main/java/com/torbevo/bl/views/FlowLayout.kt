/*
 * Places visible children left to right and wraps to a new line when the next child would pass the
 * right padding, with a 4dp gap between children and between lines. onMeasure counts the lines and
 * caps the height at defLines lines, then reports the line count to the listener on every measure.
 * onLayout repeats the same wrapping to group children into lines and positions each line at the
 * start or in the centre according to contentGravity. Setting defLines or contentGravity to a new
 * value requests a new layout.
 */
package com.torbevo.bl.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import java.util.ArrayList

import org.jetbrains.anko.dip

class FlowLayout(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /*
        分行监听监听
    */
    var onLinesChangedListener: OnLinesChangedListener? = null

    /*
           获取行数
       */
    var lines = 0
        /**
         * Written only by onMeasure.
         */
        private set

    /*
     * 默认行数
     */
    var defLines = 1
        set(value) {
            // Assigning the current value skips a needless relayout.
            if (field == value) {
                return
            }
            field = value
            requestLayout()
        }

    var contentGravity = Gravity.START
        set(value) {
            if (field == value) {
                return
            }
            field = value
            requestLayout()
        }

    /**
     * super.onMeasure supplies the measuredWidth used as the line width; the height it computes is
     * replaced below.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        //测量孩子
        measureChildren(widthMeasureSpec, heightMeasureSpec)

        var lastChildMeasureLeft = paddingLeft
        var lastChildMeasureTop = paddingTop

        // The same 4dp gap is used horizontally and vertically.
        val mH = context.dip(4)

        val childCount = childCount

        //行数
        var lines = 0

        //一行中最高item高度
        var maxHeightLine = 0

        var defHeight = 0

        for (i in 0 until childCount) {

            val child = getChildAt(i)
            if (child.visibility == View.GONE) {
                continue
            }

            // Wrap test, e.g. measuredWidth 300, padding 10 each side, left at 200, child 100
            // wide: 200+100+10 = 310 > 300, so the child starts a new line.
            if (lastChildMeasureLeft + child.measuredWidth + paddingRight > measuredWidth) {
                lastChildMeasureLeft = paddingLeft
                lastChildMeasureTop += maxHeightLine + mH
                lines++
                if (lines >= defLines && defHeight == 0) {
                    defHeight = paddingBottom + lastChildMeasureTop
                }
                maxHeightLine = 0
            }
            lastChildMeasureLeft += child.measuredWidth + mH
            maxHeightLine = Math.max(maxHeightLine, child.measuredHeight)
        }
        // If the limit was never reached, the height covers every line.
        val height = if (defHeight != 0) defHeight else lastChildMeasureTop + maxHeightLine + paddingBottom

        // lines counts wraps, so the last line adds one only if something was placed on it; with
        // no visible children the count is 0.
        val nLines = if (lastChildMeasureLeft > paddingLeft) lines + 1 else lines
        val oldLines = this.lines
        this.lines = nLines
        // Called on every measure, so oldLines and lines may be equal.
        onLinesChangedListener?.onChanged(this, oldLines, this.lines)
        setMeasuredDimension(measuredWidth, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        var lastChildMeasureLeft = paddingLeft
        val lastChildMeasureTop = paddingTop

        val childCount = childCount
        val mH = context.dip(4)

        //记录每一行的item信息
        val lineList = ArrayList<MutableList<View>>()
        var lineIndex = 0 //行下标

        //一行中最高item高度
        var maxHeightLine = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) {
                continue
            }
            maxHeightLine = Math.max(maxHeightLine, child.measuredHeight)
            if (lastChildMeasureLeft + child.measuredWidth > width - paddingRight) {
                lineIndex++
                lastChildMeasureLeft = paddingLeft
            }
            // Fills any skipped indices with empty lists so lineList[lineIndex] exists.
            while (lineList.size <= lineIndex) {
                lineList.add(ArrayList())
            }
            lineList[lineIndex].add(child)
            lastChildMeasureLeft += child.measuredWidth + mH
        }

        var mTop = paddingTop
        var mLeft: Int
        //布局item
        for (records in lineList) {
            maxHeightLine = 0
            // Only exactly CENTER_HORIZONTAL or CENTER centre a line; any other value, including
            // combined flags, aligns to the start. The summed width includes a trailing gap, e.g.
            // width 300, padding 10/10, two 100-wide children, 8px gap: (300 − 216 − 20) / 2 + 10
            // = 42.
            mLeft = when (contentGravity) {
                Gravity.CENTER_HORIZONTAL,
                Gravity.CENTER ->
                    (measuredWidth - records.fold(0) { mLeft, record -> record.measuredWidth + mH + mLeft } - paddingLeft - paddingRight) / 2 + paddingLeft
                else -> paddingLeft
            }
            for (child in records) {
                child.layout(mLeft, mTop, mLeft + child.measuredWidth, mTop + child.measuredHeight)
                mLeft += child.measuredWidth + mH
                maxHeightLine = Math.max(maxHeightLine, child.measuredHeight)
            }
            // The next line starts below this line's tallest child plus the gap.
            mTop += maxHeightLine + mH
        }
    }

    fun interface OnLinesChangedListener {
        fun onChanged(v: FlowLayout, oldLines: Int, lines: Int)
    }

}
