/*
 * A cart quantity stepper made of a minus ImageView, a number TextView and a plus ImageView
 * inflated from one layout. Each constructor inflates the layout, hides the number and minus
 * views, and wires clicks that step `number` inside [min, max]. A click then calls numberChange
 * with 1 for a decrease or 2 for an increase and notifies the listener. numberChange picks the
 * visibility of the minus and number views, animated or immediate, from the new count and that
 * code.
 */
package com.torbevo.bl.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.torbevo.bl.R

import kotlinx.android.synthetic.main.view_cart_number.view.*

class CartNumberView : LinearLayout {
    // Receives the new count, the direction code (1 decrease, 2 increase) and the clicked view;
    // while null, clicks only update the view.
    private var listener: OnNumberChangeListener? = null

    // Bounds are checked only by the click handlers; setNumber does not clamp to them.
    private var min = 0
    private var max = 99
    var number = 0
        private set

    constructor(context: Context) : super(context) {
        // In the layout editor nothing is inflated or wired, so the view stays empty there.
        if (isInEditMode) return

        LayoutInflater.from(context).inflate(R.layout.view_cart_number, this, true)

        // Starts collapsed, so at a count of 0 only the plus button shows.
        findViewById<TextView>(R.id.tv_number).apply {
            visibility = View.GONE
        }

        findViewById<ImageView>(R.id.iv_left).apply {
            visibility = View.GONE
        }

        findViewById<ImageView>(R.id.iv_left).setOnClickListener {
            // A decrease at the lower bound does nothing, e.g. min 0 and number 0 leaves the count
            // and listener untouched.
            if (number <= min) return@setOnClickListener
            number--
            numberChange(1)
            listener?.onChanged(number, 1, iv_left)
        }
        findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            // At the upper bound the count stays put and a short toast shows the max value.
            if (number >= max) {
                Toast.makeText(context, "最大" + max, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else {
                number++
                numberChange(2)
                tv_number.text = number.toString()
                listener?.onChanged(number, 2, iv_right)
            }
        }
    }

    // Same setup as the one-argument constructor, so a stepper declared in XML behaves the same.
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (isInEditMode) return

        LayoutInflater.from(context).inflate(R.layout.view_cart_number, this, true)

        findViewById<TextView>(R.id.tv_number).apply {
            visibility = View.GONE
        }

        findViewById<ImageView>(R.id.iv_left).apply {
            visibility = View.GONE
        }

        findViewById<ImageView>(R.id.iv_left).setOnClickListener {
            if (number <= min) return@setOnClickListener
            number--
            numberChange(1)
            listener?.onChanged(number, 1, iv_left)
        }
        findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            if (number >= max) {
                Toast.makeText(context, "最大" + max, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else {
                number++
                numberChange(2)
                tv_number.text = number.toString()
                listener?.onChanged(number, 2, iv_right)
            }
        }
    }

    // Same setup again, for the constructor that also takes a default style attribute.
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (isInEditMode) return
        LayoutInflater.from(context).inflate(R.layout.view_cart_number, this, true)

        findViewById<TextView>(R.id.tv_number).apply {
            visibility = View.GONE
        }

        findViewById<ImageView>(R.id.iv_left).apply {
            visibility = View.GONE
        }

        findViewById<ImageView>(R.id.iv_left).setOnClickListener {
            if (number <= min) return@setOnClickListener
            number--
            numberChange(1)
            listener?.onChanged(number, 1, iv_left)
        }
        findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            if (number >= max) {
                Toast.makeText(context, "最大" + max, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else {
                number++
                numberChange(2)
                tv_number.text = number.toString()
                listener?.onChanged(number, 2, iv_right)
            }
        }
    }

    // Disabling the minus button while it fades out means taps during the animation cannot
    // decrement again; the end callback hides it and turns it back on.
    private fun hideMinusAnim() {
        iv_left.apply { isEnabled = false }
        val anim = AnimationUtils.loadAnimation(context, R.anim.cart_minus_anim_out)

        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {
            }

            override fun onAnimationEnd(p0: Animation?) {
                iv_left.apply { visibility = View.GONE }
                iv_left.apply { isEnabled = true }
            }

            override fun onAnimationStart(p0: Animation?) {
            }

        })
        iv_left.startAnimation(anim)
    }

    // The number stays visible while it fades and is set to GONE only once the animation ends.
    private fun hideNumberAnim() {
        val anim = AnimationUtils.loadAnimation(context, R.anim.cart_number_anim_out)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {
            }

            override fun onAnimationEnd(p0: Animation?) {
                tv_number.apply { visibility = View.GONE }
            }

            override fun onAnimationStart(p0: Animation?) {

            }
        })
        tv_number.startAnimation(anim)
    }

    // Both views are made visible before the animation starts, because a GONE view is not drawn;
    // one Animation instance drives both.
    private fun showMinusAnim() {
        iv_left.apply { visibility = View.VISIBLE }
        tv_number.apply { visibility = View.VISIBLE }
        val anim = AnimationUtils.loadAnimation(context, R.anim.cart_minus_anim_in)
        iv_left.startAnimation(anim)
        tv_number.startAnimation(anim)
    }

    private fun showNumberAnim() {
        tv_number.apply { visibility = View.VISIBLE }
        val anim = AnimationUtils.loadAnimation(context, R.anim.cart_number_anim_in)
        tv_number.startAnimation(anim)

    }

    // type is -1 for setNumber (no animation), 1 for a decrease, 2 for an increase. E.g. minus
    // from 1 to 0 plays the hide animations, plus from 0 to 1 plays the show animations, and
    // setNumber(5) takes the last branch and shows both views at once.
    internal fun numberChange(type: Int) {
        if (number < 1) {
            if (type != -1) {
                hideMinusAnim()
                hideNumberAnim()
            } else {
                iv_left.apply { visibility = View.GONE }
                tv_number.apply { visibility = View.GONE }
            }
        } else if (number == 1 && type == 2) {
            showMinusAnim()
            showNumberAnim()
        } else {
            iv_left.apply { visibility = View.VISIBLE }
            // Keeps the minus button clickable whenever the count is positive.
            iv_left.apply { isEnabled = true }
            tv_number.apply { visibility = View.VISIBLE }
        }
        // The text is refreshed even while hidden, so the next show displays the current count.
        tv_number.text = number.toString()
    }

    fun setNumber(num: Int?) {
        // A null count becomes 0; the value is not clamped and the listener is not called.
        number = num?:0
        numberChange(-1)
    }

    // A new bound affects only later clicks; the current count is not rechecked.
    fun setMax(max: Int) {
        this.max = max
    }

    fun setMin(min: Int) {
        this.min = min
    }

    fun setOnNumberChangeListener(listener: OnNumberChangeListener) {
        this.listener = listener
    }

    // Declared as a fun interface so Kotlin callers can pass a lambda.
    fun interface OnNumberChangeListener {
        fun onChanged(num: Int, type: Int, view: View)
    }
}
