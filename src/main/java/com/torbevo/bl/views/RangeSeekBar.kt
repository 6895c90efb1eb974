/*
 * Draws a grey track, an orange span between two round thumbs, and turns touches into a low and a
 * high value within 0..100. Thumb size, line width and track insets all scale with the view's
 * height. setValue and touches both end in the listener, and isFromUser tells the two apart.
 */
package com.torbevo.bl.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/** A bar with two thumbs choosing a range of 0..100; the nearer thumb follows the finger. */
class RangeSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnRangeChangedListener {
        fun onRangeChanged(view: RangeSeekBar?, min: Float, max: Float, isFromUser: Boolean)
    }

    private val maxValue = 100f
    private var left = 0f
    private var right = maxValue
    private var listener: OnRangeChangedListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Half the height: each thumb centre sits at least this far from either edge, so the usable
     * track is width minus one height.
     */
    private val thumb get() = height / 2f

    fun setOnRangeChangedListener(listener: OnRangeChangedListener) {
        this.listener = listener
    }

    fun setValue(min: Float, max: Float) {
        left = min.coerceIn(0f, maxValue)
        // Clamped against the new left so the range never inverts; setValue(60, 40) gives 60..60.
        right = max.coerceIn(left, maxValue)
        invalidate()
        listener?.onRangeChanged(this, left, right, false)
    }

    /**
     * Maps a value to x: 0 lands on thumb and 100 on width - thumb. Width 300, height 40: 50 maps
     * to 20 + 260 * 50 / 100 = 150.
     */
    private fun xOf(value: Float) = thumb + (width - 2 * thumb) * value / maxValue

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        paint.strokeWidth = thumb / 3
        paint.color = Color.parseColor("#E5E5E5")
        canvas.drawLine(thumb, y, width - thumb, y, paint)
        paint.color = Color.parseColor("#FF9500")
        canvas.drawLine(xOf(left), y, xOf(right), y, paint)
        canvas.drawCircle(xOf(left), y, thumb * 0.8f, paint)
        canvas.drawCircle(xOf(right), y, thumb * 0.8f, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no track left between the two insets, the mapping below would divide by zero or by
        // a negative length, so the touch is not taken.
        if (width <= 2 * thumb) return false
        val value = ((event.x - thumb) / (width - 2 * thumb) * maxValue).coerceIn(0f, maxValue)
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Ties go to the left thumb as long as the touch is not past the right one. Left
                // 20, right 80, touch at 40: left becomes 40; a touch at 70 moves right to 70.
                if (Math.abs(value - left) <= Math.abs(value - right) && value <= right) left = value
                else right = maxOf(value, left)
                invalidate()
                listener?.onRangeChanged(this, left, right, true)
            }
        }
        return true
    }
}
