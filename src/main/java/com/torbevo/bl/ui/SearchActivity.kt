/*
 * Runs a live goods search: text typed into etContent is debounced and then either clears the
 * results or calls search. search posts the keyword, page and an optional location, then flattens
 * the returned shops into mResults for SearchResultAdapter. Each shop becomes a type 1 header row
 * followed by its goods rows, and results that arrive after the text has changed are dropped.
 * Tapping a shop's enter button opens that shop, or opens the login screen first when no user id
 * is stored in MMKV.
 */
package com.torbevo.bl.ui

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.adapters.SearchResultAdapter
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.beans.SearchResult
import com.torbevo.bl.beans.SearchShop
import com.torbevo.bl.ext.hideSoftInput
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_search.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import java.util.concurrent.TimeUnit

class SearchActivity : BaseActivity() {

    /**
     * Sent as current; a value of 1 makes the next successful response replace mResults instead of
     * appending to it.
     */
    var page = 1
    /**
     * Shared by reference with the adapter, so every change must be followed by
     * notifyDataSetChanged.
     */
    val mResults: ArrayList<SearchResult> = arrayListOf()
    val mSearchResultAdapter by lazy {
        SearchResultAdapter(mResults)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // 初始化 recyclerview
        with(mRecyclerView) {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@SearchActivity)
            adapter = mSearchResultAdapter
        }
        // 返回
        tvBack.setOnClickListener {
            onBackPressed()
        }


        // 搜索监听
        etContent.afterTextChangeEvents()
                .skipInitialValue()
                .debounce(500, TimeUnit.MILLISECONDS)
                .defaultScheduler()
                .subscribe {
                    // skipInitialValue ignores the text present at subscription, and debounce
                    // waits until typing has paused for 500 ms, so only settled text is searched.
                    val text = it.editable
                    // Clearing the box empties the list and hides the empty hint instead of
                    // searching for nothing.
                    if (text.isNullOrEmpty()) {
                        tvEmpty.gone()
                        mResults.clear()
                        mSearchResultAdapter.notifyDataSetChanged()
                    }else {
                        search(text.toString())
                    }
                }
        // 点击进入店铺
        mSearchResultAdapter
                .setOnItemChildClickListener { adapter, view, position ->
                    val result = mResults[position]
                    when(view?.id) {
                        R.id.tvEnterShop -> {
                            val merchantId = result.merchantId ?: ""
                            // 未登录时先去登录
                            if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                                startActivityForResult<LoginActivity>(22)
                            } else {
                                startActivity<ShopDetailActivity>(
                                        "id" to merchantId
                                )
                            }
                        }
                    }
                }
    }

    private fun search(keyword: String) {
        val params = mutableMapOf<String, String>(
                "goodsName" to keyword,
                "current" to "$page",
                "size" to "20"
        ).apply {
            // Coordinates are sent when either one is non-zero, so exactly 0.0, 0.0 is treated as
            // no location.
            if (MApplication.lat != 0.0 || MApplication.lng != 0.0) {
                put("latitude", "${MApplication.lat}")
                put("longitude", "${MApplication.lng}")
            }
        }
        Api.get().post("user/merchantGoods/searchGoods", params)
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<SearchShop>>(this){
                    override fun onSuccess(data: ArrayList<SearchShop>?, msg: String?) {
                        // Drops a response whose keyword no longer matches the box, so a slower
                        // earlier request cannot overwrite newer results.
                        if (etContent.text.toString() != keyword) return
                        if (page == 1) {
                            mResults.clear()
                        }

                        // 将店铺和商品组合成一个一个 item
                        data?.forEach {
                            // For example, two shops with three and zero goods give five rows: a
                            // header, three goods, then a second header.
                            val shopItem = SearchResult().apply {
                                type = 1
                                name = it.name
                                distance = it.distance
                                merchantId = it.id
                            }
                            mResults.add(shopItem)
                            val goodsList = it.goodsList
                            if (goodsList != null) {
                                mResults.addAll(goodsList)
                            }
                        }

                        // 没有更多数据
                        if (data == null || data.isEmpty()) {
                            // An empty first page just completes loading, while an empty later
                            // page marks the end so the adapter stops asking for more.
                            if (page > 1 ) {
                                mSearchResultAdapter.loadMoreEnd()
                            }else {
                                mSearchResultAdapter.loadMoreComplete()
                            }
                        }
                        mSearchResultAdapter.notifyDataSetChanged()
                        if (mResults.isEmpty()) {
                            // 没有找到相关商品
                            tvEmpty.visible()
                            tvEmpty.text = "没有找到相关商品"
                        }else {
                            tvEmpty.gone()
                        }
                    }

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    /**
     * 是否包含相关店铺
     */
    private fun containsShop(searchResult: SearchResult): Boolean {
        // A linear scan where a match needs a type 1 row with the same merchantId, so goods rows
        // never count.
        mResults.forEach {
            if (it.type == 1 && it.merchantId == searchResult.merchantId) {
                return true
            }
        }
        return false
    }

    override fun finish() {
        // Hides the keyboard before the window goes away, so it is closed on every path that calls
        // finish.
        etContent.hideSoftInput()
        super.finish()
    }
}
