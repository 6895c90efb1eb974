/*
 * Lists the user's membership purchase records page by page. The base class asks request for each
 * page, request hands off to getData, and the adapter shows the shared mDatas list.
 */
package com.torbevo.bl.ui

import android.os.Bundle
import com.torbevo.bl.adapters.BuyRecordAdapter
import com.torbevo.bl.beans.BuyRecord
import com.torbevo.bl.net.Api
import com.torbevo.bl.ui.base.RecyclerActivity
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import okhttp3.ResponseBody

class BuyRecordActivity : RecyclerActivity<BuyRecord>() {

    private val recordAdapter = BuyRecordAdapter(mDatas)
    override fun getAdapter() = recordAdapter

    override fun request(): Flowable<ResponseBody> {
        return getData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("购买记录")
        setEmptyView("暂无记录")
    }

    private fun getData(): Flowable<ResponseBody> {
        // The user id is read from MMKV again on every page request, so a changed stored id is
        // used on the next load; it may be null.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        return Api.get().post(
                "user/userBuyMemberRecord/getBuyMemberRecord",
                mapOf("userId" to userId, "current" to page.toString(), "size" to "20")
        )
    }
}
