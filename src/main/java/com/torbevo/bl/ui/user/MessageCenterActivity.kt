/*
 * Lists the user's push notices in a paged list built on RecyclerActivity, which supplies mDatas,
 * page and the empty view. request() gives the base class the getPushInfo call for the current
 * page, with 20 items per page, and the adapter is built over mDatas.
 */
package com.torbevo.bl.ui.user

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import com.torbevo.bl.R
import com.torbevo.bl.adapters.MessageAdapter
import com.torbevo.bl.beans.Message
import com.torbevo.bl.net.Api
import com.torbevo.bl.ui.base.RecyclerActivity
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import okhttp3.ResponseBody

class MessageCenterActivity : RecyclerActivity<Message>(), SwipeRefreshLayout.OnRefreshListener {
    private val adapter = MessageAdapter(mDatas)

    override fun getAdapter(): MessageAdapter {
        return adapter
    }

    override fun request(): Flowable<ResponseBody> {
        return getData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(getString(R.string.msg_center))
        setEmptyView("暂无消息")
    }

    /**
     * 获取数据
     */
    private fun getData(): Flowable<ResponseBody> {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // page is read when the request is built, so each call asks for the page that is current
        // at that moment; all parameters are sent as strings.
        return Api.get().post("user/tUserHelperMerchantNotice/getPushInfo", mapOf("userId" to userId, "current" to page.toString(), "size" to "20"))
    }
}
