/*
 * Builds its content in code. The text view exists from construction, so setMessage works before
 * or after show. onCreate wraps that text view, together with a spinner, in a rounded, translucent
 * black panel on a transparent window.
 */
package cn.kt.baselib.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** Loading dialog: a spinner on a dark rounded panel with an optional line of text below. */
class ProgressDialog @JvmOverloads constructor(context: Context, themeResId: Int = 0) : Dialog(context, themeResId) {

    private val textView = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 14f
        gravity = Gravity.CENTER
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = context.resources.displayMetrics.density
        val pad = (16 * density).toInt()
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            minimumWidth = (100 * density).toInt()
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                // Alpha 0xCC is 204 of 255, about 80% opaque.
                setColor(0xCC000000.toInt())
                cornerRadius = 8 * density
            }
            addView(ProgressBar(context))
            addView(textView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = pad / 2 })
        }
        setContentView(panel)
        // Without this, the window's default background would frame the rounded panel.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    init {
        // Runs during construction, before onCreate sets the content, as requestWindowFeature
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        textView.visibility = View.GONE
    }

    /** An empty or null message shows the spinner alone. */
    fun setMessage(message: CharSequence?) {
        textView.text = message
        // GONE also removes the text's top margin from the layout, so the panel shrinks to the
        // spinner alone.
        textView.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
