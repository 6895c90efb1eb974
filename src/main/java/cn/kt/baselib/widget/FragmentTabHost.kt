package cn.kt.baselib.widget

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TabHost
import android.widget.TabWidget

/**
 * A TabHost whose tabs are fragments shown in the container given to [setup]. Unlike the support
 * library's host, a page left behind is hidden, not detached, so it keeps its view and state;
 * each page's fragment is tagged with its tab's tag.
 */
class FragmentTabHost @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        TabHost(context, attrs), TabHost.OnTabChangeListener {

    /**
     * One entry per added tab. The fragment is created from clazz and args the first time its tab
     * is selected.
     */
    private class Tab(val tag: String, val clazz: Class<*>, val args: Bundle?)

    private val tabs = ArrayList<Tab>()
    private var hostContext: Context? = null
    private var manager: FragmentManager? = null
    private var containerId = 0
    private var listener: OnTabChangeListener? = null

    fun setup(context: Context, manager: FragmentManager, containerId: Int) {
        // Must run before super.setup(), which looks up android.R.id.tabs and
        // android.R.id.tabcontent.
        ensureHierarchy(context)
        super.setup()
        this.hostContext = context
        this.manager = manager
        this.containerId = containerId
        // Calls super because the override below only stores outside listeners. The host itself
        // must stay TabHost's listener.
        super.setOnTabChangedListener(this)
    }

    /** The tabs and tab-content views TabHost needs, when the layout does not hold them. */
    private fun ensureHierarchy(context: Context) {
        if (findViewById<View>(android.R.id.tabs) != null) return
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        addView(layout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val tabWidget = TabWidget(context)
        tabWidget.id = android.R.id.tabs
        tabWidget.orientation = LinearLayout.HORIZONTAL
        layout.addView(tabWidget, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f))
        val content = FrameLayout(context)
        content.id = android.R.id.tabcontent
        // Zero-sized because pages live in containerId. TabHost only needs the empty views addTab
        // gives it.
        layout.addView(content, LinearLayout.LayoutParams(0, 0, 0f))
    }

    /**
     * An outside listener is called after the page switch, never in place of it.
     */
    override fun setOnTabChangedListener(l: OnTabChangeListener?) {
        listener = l
    }

    fun addTab(spec: TabSpec, clazz: Class<*>, args: Bundle?) {
        // TabHost wants a content view per tab; an empty one is enough since the fragment is the
        // page.
        spec.setContent { tag -> View(hostContext).apply { minimumWidth = 0; minimumHeight = 0; setTag(tag) } }
        tabs.add(Tab(spec.tag, clazz, args))
        super.addTab(spec)
        // TabHost selects its first tab without calling the listener, so the first page is shown here.
        if (tabs.size == 1) onTabChanged(spec.tag)
    }

    override fun onTabChanged(tabId: String) {
        // Before setup() there is no manager or context, so a change does nothing.
        val fm = manager ?: return
        val context = hostContext ?: return
        val transaction = fm.beginTransaction()
        for (tab in tabs) {
            // Looked up by tag, so a fragment already in the manager, such as a restored one, is
            // reused and not added again.
            val fragment = fm.findFragmentByTag(tab.tag)
            if (tab.tag == tabId) {
                if (fragment == null) {
                    transaction.add(containerId, Fragment.instantiate(context, tab.clazz.name, tab.args), tab.tag)
                } else {
                    transaction.show(fragment)
                }
            } else if (fragment != null && !fragment.isHidden) {
                transaction.hide(fragment)
            }
        }
        // After the state is saved, a plain commit() would throw.
        if (fm.isStateSaved) transaction.commitAllowingStateLoss() else transaction.commit()
        // The listener looks the new page up, so it must exist by then.
        fm.executePendingTransactions()
        listener?.onTabChanged(tabId)
    }
}
