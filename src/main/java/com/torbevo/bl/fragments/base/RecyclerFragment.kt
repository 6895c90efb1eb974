/*
 * Base fragment that loads a list page by page and shows it in a RecyclerView with pull-to-refresh
 * and load-more. Setup waits until the fragment first becomes visible. A subclass supplies the
 * adapter and the request. Each response is parsed as a list of the subclass's element type and
 * added to mDatas, or replaces it on page 1. While a refresh or load-more is running, the other
 * gesture is turned off. onRequestFinish turns both back on, whether the request succeeded or
 * failed.
 */
package com.torbevo.bl.fragments.base

import android.support.annotation.DrawableRes
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.defaultScheduler
import com.torbevo.bl.R
import com.torbevo.bl.net.RespSubscriber
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.fragment_recyclerview.*
import okhttp3.ResponseBody
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Subclasses must extend RecyclerFragment<Foo> directly so that doRequest can read Foo from the
 * generic superclass.
 */
abstract class RecyclerFragment<T : Any> : BaseFragment(), BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {


    /**
     * Holds every page loaded since the last page-1 response. It is cleared only when page 1 comes
     * back.
     */
    val mDatas = arrayListOf<T>()

    /**
     * 1-based page index sent by request(). A refresh sets it back to 1 and each load-more adds 1.
     */
    protected var page = 1

    override fun contentViewId() = R.layout.fragment_recyclerview

    /**
     * The view must exist before these calls, since they reach into it.
     */
    override fun onFirstVisibleToUser() {

        mSwipeRefreshLayout.setOnRefreshListener(this)

        getAdapter().setOnLoadMoreListener(this, mRecyclerView)

        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = layoutManager()
        mRecyclerView.adapter = getAdapter()

        // Uses the subclass's choice; onRequestFinish applies it again after a refresh has turned
        // load-more off.
        getAdapter().setEnableLoadMore(enableLoadMore())

        // When request() returns null, the list is wired but nothing is loaded and no dialog is
        // shown.
        if (request() != null) {
            showDialog()
            doRequest()
        }
    }

    abstract fun getAdapter(): BaseQuickAdapter<T, BaseViewHolder>

    protected open fun layoutManager(): RecyclerView.LayoutManager = LinearLayoutManager(context)

    protected abstract fun request(): Flowable<ResponseBody>?

    protected open fun enableLoadMore() = true

    protected open fun setEmptyView(view: View) {
        getAdapter().emptyView = view
    }

    /**
     * @param text 空白的提示文字
     * @param top 空白图标
     *
     */
    protected open fun setEmptyView(text: CharSequence, @DrawableRes top: Int = 0) {
        // Passing mRecyclerView with attachToRoot false gives the view its layout params without
        // adding it to the list.
        val emptyView = layoutInflater.inflate(R.layout.view_empty_layout, mRecyclerView, false)
        val textView = emptyView.findViewById<TextView>(R.id.tv_noData)
        textView.text = text
        // A top of 0 clears the top drawable, so the hint shows with no icon.
        textView.setCompoundDrawablesWithIntrinsicBounds(0, top, 0, 0)
        getAdapter().emptyView = emptyView
    }

    override fun onRefresh() {
        // Turns off load-more so a scroll to the end cannot start a second request while page 1
        // reloads.
        getAdapter().setEnableLoadMore(false)
        page = 1
        doRequest()

    }

    override fun onLoadMoreRequested() {
        // Blocks pull-to-refresh while the next page loads.
        mSwipeRefreshLayout.isEnabled = false
        page++
        doRequest()
    }


    private fun doRequest() {

        // This is only a ParameterizedType when the concrete class extends RecyclerFragment<Foo>
        // directly. Otherwise type stays null.
        val superClass = javaClass.genericSuperclass

        var type: Type? = null

        if (superClass is ParameterizedType) {
            // Builds ArrayList<Foo> so the response body is parsed as a list.
            type = com.google.gson.reflect.TypeToken.getParameterized(ArrayList::class.java, superClass.actualTypeArguments[0]).type
        }

        request()?.defaultScheduler()?.subscribe(object : RespSubscriber<T>(this, type) {
            override fun showToast(): Boolean = true
            override fun onSuccess(data: T?, msg: String?) {
                // The parsed value is typed T but is really the list built from the type above.
                val newData = data as ArrayList<*>?
                if (page == 1) {
                    mDatas.clear()
                }

                // An empty or null page ends paging. For example, if page 3 returns nothing,
                // loadMoreEnd stops further load-more calls. On page 1, mDatas stays cleared.
                if (newData != null && newData.isNotEmpty()) {
                    mDatas.addAll(newData as ArrayList<T>)
                    if (page > 1) getAdapter().loadMoreComplete()
                } else {
                    //数据全部加载完毕
                    if (page > 1) getAdapter().loadMoreEnd()

                }

                getAdapter().notifyDataSetChanged()

            }

            override fun onError(code: Int, message: String) {
                super.onError(code, message)
                // Undoes the increment from onLoadMoreRequested so the next load-more asks for the
                // same page again. For example, if page 3 fails, page goes back to 2 and the next
                // load-more requests 3 again.
                if (page > 1) page--
            }
        })

    }

    /**
     * Runs after every request, whether it succeeded or failed, and undoes the guards set in
     * onRefresh and onLoadMoreRequested.
     */
    override fun onRequestFinish() {
        super.onRequestFinish()
        getAdapter().setEnableLoadMore(enableLoadMore())
        mSwipeRefreshLayout.isEnabled = true
        mSwipeRefreshLayout.isRefreshing = false

    }
}
