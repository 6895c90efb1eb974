/*
 * Restyles the spinner DatePicker's NumberPicker wheels. Each setter collects the wheels by
 * walking the view tree and then changes every one of them. On API 29 and later it uses public
 * API; before that it uses reflection on NumberPicker's private fields. setDate parses a day
 * string and moves the wheels to it.
 */
package cn.kt.baselib.widget

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** A spinner date picker whose wheels' dividers, text size and spacing can be set. */
class MDatePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        DatePicker(context, attrs, 0, android.R.style.Widget_DatePicker) {

    init {
        @Suppress("DEPRECATION")
        calendarViewShown = false
        // Keeps the wheels' text fields from taking focus, so touching the picker does not bring
        // up a keyboard.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    }

    /**
     * Depth-first walk in child order. A NumberPicker is collected but not entered, other groups
     * are searched, and the same list is filled across the recursion.
     */
    private fun pickers(group: ViewGroup = this, out: MutableList<NumberPicker> = ArrayList()): List<NumberPicker> {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is NumberPicker) out.add(child) else if (child is ViewGroup) pickers(child, out)
        }
        return out
    }

    /**
     * Any failure, such as a field name absent on the running platform, is ignored and leaves the
     * wheel unchanged.
     */
    private fun setField(picker: NumberPicker, name: String, value: Any) {
        try {
            val field = NumberPicker::class.java.getDeclaredField(name)
            field.isAccessible = true
            field.set(picker, value)
        } catch (e: Exception) {
        }
    }

    fun setDividerColor(color: Int) {
        pickers().forEach {
            setField(it, "mSelectionDivider", ColorDrawable(color))
            it.invalidate()
        }
    }

    /** Divider thickness in px. */
    fun setDividerHeight(height: Int) {
        pickers().forEach {
            if (Build.VERSION.SDK_INT >= 29) it.selectionDividerHeight = height
            else setField(it, "mSelectionDividerHeight", height)
            it.invalidate()
        }
    }

    /** Text size in sp. */
    fun setTextSize(size: Float) {
        // Converts with the user's font scale: 16 sp at a scaled density of 2 gives 32 px.
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, resources.displayMetrics)
        pickers().forEach { picker ->
            if (Build.VERSION.SDK_INT >= 29) {
                picker.textSize = px
            } else {
                try {
                    val field = NumberPicker::class.java.getDeclaredField("mSelectorWheelPaint")
                    field.isAccessible = true
                    (field.get(picker) as android.graphics.Paint).textSize = px
                } catch (e: Exception) {
                }
                for (i in 0 until picker.childCount) {
                    (picker.getChildAt(i) as? EditText)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
                }
            }
            picker.invalidate()
        }
    }

    /** Space in px on each side of every wheel. */
    fun setPickerMargin(margin: Int) {
        pickers().forEach {
            // Wheels not laid out by a LinearLayout are skipped; reassigning the params requests a
            // new layout.
            val lp = it.layoutParams as? LinearLayout.LayoutParams ?: return@forEach
            lp.leftMargin = margin
            lp.rightMargin = margin
            it.layoutParams = lp
        }
    }

    /** Shows the day of a "yyyy-MM-dd" text; an unreadable text leaves the date as it is. */
    fun setDate(date: String) {
        // A parse error and a null result both end the call without touching the date.
        val time = try {
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date)
        } catch (e: Exception) {
            null
        } ?: return
        val calendar = Calendar.getInstance()
        calendar.time = time
        // Calendar's months start at 0, as updateDate expects, so no offset is needed.
        updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    }

}
