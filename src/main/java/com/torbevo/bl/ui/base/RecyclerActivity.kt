/*
 * Base for list screens. A subclass supplies the adapter and a request that is built from the
 * current page. The base wires pull-to-refresh and load-more, fills mDatas and notifies the
 * adapter. Page 1 replaces the rows and later pages append to them. Each gesture turns the other
 * off while its request runs, and onRequestFinish turns both back on.
 */
package com.torbevo.bl.ui.base

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import com.torbevo.bl.R
import com.torbevo.bl.net.RespSubscriber
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import io.reactivex.Flowable
import java.lang.reflect.ParameterizedType
import kotlinx.android.synthetic.main.activity_recycler.*
import okhttp3.ResponseBody

abstract class RecyclerActivity<T> : TitleActivity(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * request() is always called after this is updated, so it can build the call for the new page.
     */
    protected var page = 1
    protected abstract fun getAdapter(): BaseQuickAdapter<T, out BaseViewHolder>
    protected abstract fun request(): Flowable<ResponseBody>?
    val mDatas = java.util.ArrayList<T>()

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        // getAdapter is called many times, so it must return the same instance each time.
        // Otherwise the listeners and load-more state end up on different adapters.
        getAdapter().setOnLoadMoreListener(this, mRecyclerView)
        mRecyclerView.setHasFixedSize(true)//表示Item高度固定不变
        mRecyclerView.apply {
            layoutManager = this@RecyclerActivity.layoutManager()
            adapter = this@RecyclerActivity.getAdapter()
        }
        getAdapter().setEnableLoadMore(enableLoadMore())
        getAdapter().disableLoadMoreIfNotFullPage()
        // A null request skips both the dialog and the first load. request() is evaluated again
        // inside doRequest.
        if (request() != null) {
            showDialog()//刚进入界面显示对话框
            doRequest()
        }
    }

    private fun doRequest() {
        val clazz = javaClass
        // Takes the first type argument of the direct superclass, e.g. Order for "class X :
        // RecyclerActivity<Order>()". If the superclass is not parameterized, tClz is null.
        val tClz = (clazz.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.get(0)
        request()?.defaultScheduler()?.subscribe(object : RespSubscriber<ArrayList<T>>(this, tClz) {
            override fun onSuccess(data: ArrayList<T>?, msg: String?) {
                Log.e("-----data", data.toString())
                // Clearing first makes a refresh replace the rows. An empty page 1 therefore
                // leaves the list empty.
                if (page == 1) {
                    mDatas.clear()
                }
                if (data != null && data.isNotEmpty()) {
                    mDatas.addAll(data)
                    if (page > 1) {
                        getAdapter().loadMoreComplete()
                    }
                } else {
                    if (page > 1) {
                        // An empty later page marks the end of the data, and page keeps that
                        // number.
                        getAdapter().loadMoreEnd()
                    }
                }
                getAdapter().notifyDataSetChanged()
                //刷新界面
            }

            override fun showToast(): Boolean = true

            override fun onError(code: Int, message: String) {
                super.onError(code, message)
                // A failed load-more rolls the page back, e.g. a failure on 3 leaves 2, so the
                // next attempt asks for 3 again.
                if (page > 1) page--
            }
        })
    }

    protected open fun layoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(this)
    }

    protected open fun setEmptyView(view: View) {
        getAdapter().setEmptyView(view)
    }

    protected open fun setEmptyView(text: CharSequence, top: Int = 0) {
        val empty = layoutInflater.inflate(R.layout.view_empty_layout, mRecyclerView, false)
        empty.findViewById<TextView>(R.id.mTextView).text = text
        val textView = empty.findViewById<TextView>(R.id.mTextView)
        // top is a drawable resource id shown above the text, and 0 shows none.
        textView.setCompoundDrawablesWithIntrinsicBounds(0, top, 0, 0)
        getAdapter().setEmptyView(empty)
    }

    override fun onRefresh() {
        //下拉刷新
        getAdapter().setEnableLoadMore(false)
        page = 1
        doRequest()
    }

    override fun onLoadMoreRequested() {
        //上拉加载操作
        mSwipeRefreshLayout.isEnabled = false
        page += 1
        //再请求一次
        doRequest()
    }

    /**
     * Turns both back on after every request; load-more is turned on only when enableLoadMore
     * returns true.
     */
    override fun onRequestFinish() {
        super.onRequestFinish()
        getAdapter().setEnableLoadMore(enableLoadMore())
        mSwipeRefreshLayout.isEnabled = true
        mSwipeRefreshLayout.isRefreshing = false
        //取消刷新
    }

    /**
     * Override to return false for lists with a single page. This value is applied in onCreate and
     * again after every request.
     */
    protected open fun enableLoadMore(): Boolean {
        return true
    }
}
