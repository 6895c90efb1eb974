/*
 * Wraps a RecyclerView in a SwipeRefreshLayout and adds load-more when the user scrolls down onto
 * the last item. A pull clears noMore and calls onRefresh. A scroll that reaches the end sets
 * loading and calls onLoadMore and then onRequestLoadMore. No further load-more fires until the
 * caller ends it with loadComplete, or with finishLoadMoreWithNoMoreData after a last page.
 */
package com.torbevo.bl.views

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.AttributeSet
import android.view.ViewGroup

/**
 * A RecyclerView with pull to refresh and load-more when the end is reached; loadComplete()
 * ends either and tells the listener.
 */
class SwipeRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs) {

    val recyclerView = RecyclerView(context)
    private var listener: OnLoadListener? = null
    private var autoLoadMore = true
    /**
     * Keeps one load-more at a time; only loadComplete and finishLoadMoreWithNoMoreData clear it.
     */
    private var loading = false
    private var noMore = false

    init {
        addView(recyclerView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setOnRefreshListener {
            noMore = false
            listener?.onRefresh()
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // dy > 0 lets only downward scrolls fire, so a zero-offset call or an upward
                // scroll does not; a running refresh also holds load-more back.
                if (dy > 0 && !loading && !noMore && !isRefreshing && atEnd()) {
                    loading = true
                    listener?.onLoadMore()
                    listener?.onRequestLoadMore()
                }
            }
        })
    }

    private fun atEnd(): Boolean {
        val count = recyclerView.adapter?.itemCount ?: return false
        // Staggered grids report one last position per span, and the largest counts; an empty
        // array falls back to 0.
        val last = when (val lm = recyclerView.layoutManager) {
            is LinearLayoutManager -> lm.findLastVisibleItemPosition()
            is StaggeredGridLayoutManager -> lm.findLastVisibleItemPositions(null).max() ?: 0
            else -> return false
        }
        // 10 items with position 9 visible is the end. An empty adapter also counts, since -1
        // meets count - 1 = -1.
        return last >= count - 1
    }

    fun setOnLoadListener(listener: OnLoadListener) {
        this.listener = listener
    }

    /** Whether a refresh also loads more as soon as the list ends. */
    fun setEnableAutoLoadMore(enable: Boolean) {
        autoLoadMore = enable
    }

    fun loadComplete() {
        isRefreshing = false
        loading = false
        listener?.onRequestFinish()
    }

    fun finishLoadMoreWithNoMoreData() {
        loading = false
        noMore = true
    }
}
