/*
 * Shows a paged list of activity entries from the activity-center endpoint and opens each one in a
 * web view. The base class calls request for each page, which sends the inherited page counter
 * with a fixed size of 20. The results fill mDatas, which the adapter renders. Coming back from
 * the web view with request code 0 reloads the list.
 */
package com.torbevo.bl.ui

import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.WebViewActivity
import com.torbevo.bl.adapters.ActivityAdapter
import com.torbevo.bl.beans.ActivityInfo
import com.torbevo.bl.net.Api
import com.torbevo.bl.ui.base.RecyclerActivity
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import okhttp3.ResponseBody
import org.jetbrains.anko.startActivityForResult

class ActivityCenterActivity : RecyclerActivity<ActivityInfo>() {

    private val activityAdapter by lazy { ActivityAdapter(mDatas) }
    override fun getAdapter() = activityAdapter

    /**
     * Read once, on first use. decodeString gives null when the key is missing, and that null goes
     * into the request map unchanged and becomes the text null in the item URL.
     */
    private val userId: String? by lazy { MMKV.defaultMMKV().decodeString("userId") }

    override fun request(): Flowable<ResponseBody> {
        return Api.get().post(
                "user/tUserHelperMerchantNotice/getActivityCenterInfo",
                mapOf("userId" to userId, "current" to page.toString(), "size" to "20")
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle("活动中心")
        setEmptyView("暂无活动")

        activityAdapter.setOnItemClickListener { adapter, view, position ->
            val activity = mDatas[position]
            val baseUrl = Api.HTML_URL.format("6")
            val url = baseUrl + "&id=${activity.id}&isStart=1&pushId=$userId"
            // request code 0 triggers a refresh when the page returns
            startActivityForResult<WebViewActivity>(
                    0,
                    "url" to url,
                    "title" to activity.title.toString())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Refreshes for any result code, so the list also reloads after the page is closed without
        // a result.
        if (requestCode == 0) onRefresh()
    }

}
