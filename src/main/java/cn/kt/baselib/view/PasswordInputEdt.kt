/*
 * Shows a numeric code as a row of square boxes drawn over an EditText whose own background and
 * cursor are hidden. The typed text stays in the EditText, and onDraw paints each character
 * centered in its box. The box count is read once from the layout's length filter and then
 * enforced by a fresh filter. A TextWatcher reports each change to the one registered listener,
 * and reports the full code when the length reaches that count.
 */
package cn.kt.baselib.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet

/**
 * Code entry drawn as a row of boxes, one digit each. The number of boxes is the layout's
 * android:maxLength, or 6. The listener hears every change and, once all boxes are filled, the
 * whole code.
 */
class PasswordInputEdt @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatEditText(context, attrs) {

    interface onInputOverListener {
        fun onInputOver(code: String?)
        fun onInputChange(input: String?)
    }

    private var listener: onInputOverListener? = null
    /**
     * Runs before the init block, so it sees the filters that the layout's maxLength created; the
     * init block then replaces them.
     */
    private val count: Int = filters.filterIsInstance<InputFilter.LengthFilter>().firstOrNull()?.max ?: 6
    private val density = resources.displayMetrics.density
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val box = RectF()

    init {
        filters = arrayOf(InputFilter.LengthFilter(count))
        inputType = InputType.TYPE_CLASS_NUMBER
        isCursorVisible = false
        setBackgroundColor(Color.TRANSPARENT)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                listener?.onInputChange(text)
                // Fires after onInputChange, and fires again whenever an edit brings the text back
                // to full length.
                if (text.length == this@PasswordInputEdt.count) listener?.onInputOver(text)
            }
        })
    }

    fun setOnInputOverListener(listener: onInputOverListener?) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        val gap = 8 * density
        // The box side must fit both ways. With a width of 300 px, density 2 (gap 16) and 6 boxes,
        // (300 - 80) / 6 ≈ 36.7, while a 50 px height allows 48, so 36.7 wins. Subtracting the
        // density keeps the stroke inside the view.
        val size = Math.min((width - gap * (count - 1)) / count, height.toFloat() - density)
        val left = (width - size * count - gap * (count - 1)) / 2
        val top = (height - size) / 2
        val text = text?.toString() ?: ""
        textPaint.color = currentTextColor
        textPaint.textSize = textSize
        for (i in 0 until count) {
            box.set(left + i * (size + gap), top, left + i * (size + gap) + size, top + size)
            // Highlights the box the next digit goes into; when the code is full, no box is
            // highlighted.
            boxPaint.color = if (i == text.length) currentTextColor else Color.LTGRAY
            canvas.drawRect(box, boxPaint)
            if (i < text.length) {
                val y = box.centerY() - (textPaint.descent() + textPaint.ascent()) / 2
                canvas.drawText(text[i].toString(), box.centerX(), y, textPaint)
            }
        }
    }
}
