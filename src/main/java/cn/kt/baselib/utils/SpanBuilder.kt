package cn.kt.baselib.utils

import android.content.Context
import android.graphics.Typeface
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/** Styles parts of a text, each given by its start (inclusive) and end (exclusive). */
class SpanBuilder(text: CharSequence) {
    private val span = SpannableString(text)

    /** Text size in dp. */
    fun size(start: Int, end: Int, size: Int): SpanBuilder {
        span.setSpan(AbsoluteSizeSpan(size, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun color(context: Context, start: Int, end: Int, @ColorRes color: Int): SpanBuilder {
        span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun style(start: Int, end: Int, style: Int = Typeface.BOLD): SpanBuilder {
        span.setSpan(StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun build(): CharSequence = span
}
