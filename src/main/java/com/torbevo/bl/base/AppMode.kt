package com.torbevo.bl.base

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.torbevo.bl.utils.DisplayUtil
import com.torbevo.bl.utils.GlideUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Helpers the order and shop screens share. */
object AppMode {
    private const val TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"

    /** Shows each picture of a comma-separated list in a row of small images. */
    @JvmStatic
    fun addCommentImage(context: Context?, layout: LinearLayout, images: String?) {
        // Cleared first, so a reused layout never keeps the previous pictures, even when the new
        // list is null or empty.
        layout.removeAllViews()
        if (context == null || images.isNullOrEmpty()) return
        val size = dip2px(context, 60f)
        // Blank entries, as from "a,,b" or a trailing comma, are skipped.
        images.split(",").filter { it.isNotBlank() }.forEach { url ->
            val iv = ImageView(context)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            // Each picture is a 60dp square with an 8dp gap after it.
            layout.addView(iv, LinearLayout.LayoutParams(size, size).apply { rightMargin = dip2px(context, 8f) })
            GlideUtils.showImageViewToRound5(context, url, iv)
        }
    }

    /** When the rider arrives: now plus the ride's duration (seconds); "yyyy-MM-dd HH:mm:ss". */
    @JvmStatic
    fun calculateHelperOrderDeliveryTime(distance: Int, duration: Int): String =
        SimpleDateFormat(TIME_FORMAT, Locale.CHINA).format(Date(System.currentTimeMillis() + duration * 1000L))

    /** A shop order arrives after the goods are ready (stockUpTime minutes) and the ride. */
    @JvmStatic
    fun calculateMerchantOrderDeliveryTime(distance: Int, stockUpTime: Int, duration: Int): String =
        SimpleDateFormat(TIME_FORMAT, Locale.CHINA)
            .format(Date(System.currentTimeMillis() + stockUpTime * 60_000L + duration * 1000L))

    @JvmStatic
    fun dip2px(context: Context, dp: Float): Int = DisplayUtil.dip2px(context, dp)

    /** The shop's full-reduction text, or a plain hint when it has none. */
    @JvmStatic
    fun discountHintContent(tv: TextView, content: String?) {
        tv.text = if (content.isNullOrEmpty()) "暂无满减活动" else content
    }

    /** A server time shown as "MM-dd HH:mm". */
    @JvmStatic
    fun formatTime(time: String?): String {
        // Null or empty gives ""; a time that does not parse is returned as it came.
        if (time.isNullOrEmpty()) return ""
        return try {
            val date = SimpleDateFormat(TIME_FORMAT, Locale.CHINA).parse(time)
            SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date)
        } catch (e: Exception) {
            time
        }
    }

    /** The delivery price, with the old price struck through after it when it was higher. */
    @JvmStatic
    fun setHelperPrice(tv: TextView, oldPrice: Double?, newPrice: Double?) {
        val now = "¥" + format(newPrice ?: 0.0)
        // The old price shows only when strictly higher than the new one; a null new price counts
        // as 0.
        if (oldPrice == null || oldPrice <= (newPrice ?: 0.0)) {
            tv.text = now
            return
        }
        val old = "¥" + format(oldPrice)
        val text = SpannableString("$now $old")
        // Both spans start after the space and cover only the old price: "¥12 ¥15" spans index 4
        // to 7.
        text.setSpan(StrikethroughSpan(), now.length + 1, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(ForegroundColorSpan(Color.parseColor("#999999")), now.length + 1, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = text
    }

    /**
     * Whole values drop the decimals and others keep two: 12.0 gives "12", 12.5 gives "12.50".
     */
    private fun format(value: Double): String =
        if (value == Math.floor(value)) value.toLong().toString() else String.format(Locale.CHINA, "%.2f", value)
}
