/*
 * Wraps every content view a subclass sets inside a shared title-bar frame. Each setContentView
 * overload first installs that frame, then places the caller's layout or view into its root
 * LinearLayout, and finally turns the left text view into a back button that finishes the
 * activity. The title views are looked up lazily, so they resolve only once the frame exists, and
 * setTitle writes into the title text view instead of the window title.
 */
package cn.kt.baselib.activity

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import cn.kt.baselib.R

/**
 * 带标题栏的 Activity
 */
open class TitleActivity : BaseActivity() {

    /**
     * Lazy lookups run on first access and are cached, so they must not be read before
     * setContentView has installed the frame.
     */
    val rootLayout: LinearLayout by lazy { findViewById<LinearLayout>(R.id.root_layout) }
    protected open val titleLayout: View by lazy { findViewById<View>(R.id.titleLayout) }
    protected open val tv_left: TextView by lazy { findViewById<TextView>(R.id.tv_left) }
    protected open val tv_title: TextView by lazy { findViewById<TextView>(R.id.tv_title) }
    protected open val tv_right: TextView by lazy { findViewById<TextView>(R.id.tv_right) }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(R.layout.activty_base_title)
        // With attachToRoot true the inflated layout is added directly as a child of rootLayout,
        // which also supplies its layout params.
        layoutInflater.inflate(layoutResID, rootLayout, true)
        initLeft()
    }

    override fun setContentView(view: View?) {
        super.setContentView(R.layout.activty_base_title)
        if (view != null) {
            rootLayout.addView(view)
        }
        initLeft()
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(R.layout.activty_base_title)
        // A null view or null params adds nothing, but the frame and back button are still set up.
        if (view != null && params != null) {
            rootLayout.addView(view, params)
        }
        initLeft()
    }

    override fun setTitle(title: CharSequence?) {
        tv_title.text = title
    }

    private fun initLeft() {
        tv_left.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.ic_back, 0, 0, 0)
        tv_left.setOnClickListener { finish() }
    }

}
