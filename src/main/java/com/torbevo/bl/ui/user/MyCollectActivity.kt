/*
 * Shows the user's collected shops as a paged list built on RecyclerActivity: request() hands the
 * base class the call made by getData(), and the adapter reads the same mDatas list. Each call
 * posts the stored user id, the app's current coordinates, the current page and a page size of 20.
 * Tapping a row opens shop details, or the login screen when no user id is stored. Coming back
 * from details reloads the list.
 */
package com.torbevo.bl.ui.user

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import com.torbevo.bl.R
import com.torbevo.bl.adapters.ShopAdapter
import com.torbevo.bl.adapters.ShopListAdapter
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.beans.Shop
import com.torbevo.bl.net.Api
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.ShopDetailActivity
import com.torbevo.bl.ui.base.RecyclerActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import okhttp3.ResponseBody
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult

class MyCollectActivity : RecyclerActivity<Shop>() {
    /**
     * Built at construction over mDatas, so it shows whatever the base class puts in that list;
     * the cast gives the type getAdapter must return.
     */
    private val adapter = ShopListAdapter(mDatas, 1) as BaseQuickAdapter<Shop, ShopAdapter.ViewHolder>
    /**
     * Read once on first use, so requests keep that value; the click handler reads MMKV again each
     * time instead.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    override fun getAdapter(): BaseQuickAdapter<Shop, ShopAdapter.ViewHolder> {
        return adapter
    }

    override fun request(): Flowable<ResponseBody> {
        return getData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(getString(R.string.str_my_collect))
        ViewCompat.setElevation(titleLayout, dip(5).toFloat())
        setEmptyView("暂无收藏")
        adapter.setOnItemClickListener { _, _, position ->
            val id = mDatas[position].id
            // Not logged in: go to login first
            if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                // Only request code 0 is handled in onActivityResult, so returning from login does
                // not reload the list.
                startActivityForResult<LoginActivity>(22)
            } else {
                startActivityForResult<ShopDetailActivity>(0, "id" to id)
            }
        }
    }

    private fun getData(): Flowable<ResponseBody> {
        // "current" is read from page when each call is built, so every page request carries the
        // page number at that moment.
        return Api.get().post(
            "user/userCollectionRecord/getCollectionRecord",
            mapOf(
                "userId" to userId,
                "longitude" to MApplication.lng.toString(),
                "latitude" to MApplication.lat.toString(),
                "current" to page.toString(),
                "size" to "20"
            )
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked, so any return from shop details calls onRefresh.
        if (requestCode == 0) {
            onRefresh()
        }
    }
}
