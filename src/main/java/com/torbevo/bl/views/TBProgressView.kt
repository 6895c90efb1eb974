/*
 * Draws a pale rounded track across the whole view and an orange rounded bar over it, as wide as
 * progress percent of the width.
 */
package com.torbevo.bl.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** A rounded bar filled to progress percent. */
class TBProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var progress = 0

    fun setProgress(progress: Int) {
        // Values outside 0..100 are clamped, so the bar never runs past the track.
        this.progress = progress.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        paint.color = Color.parseColor("#FFE0D6")
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, paint)
        paint.color = Color.parseColor("#FF5B2E")
        // Float division keeps fractions: width 200 at progress 35 gives a bar 70 px wide.
        rect.set(0f, 0f, width * progress / 100f, height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, paint)
    }
}
