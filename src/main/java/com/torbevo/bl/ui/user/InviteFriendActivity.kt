/*
 * Shows the invite-reward screen: a share button, a link to the referral explanation page, and a
 * line with how many friends the user has invited. That line starts with a count of 0, and
 * InviteFriendGetDataResponse rewrites it once user/inviteNumber replies.
 */
package com.torbevo.bl.ui.user

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.defaultScheduler
import com.torbevo.bl.R
import com.torbevo.bl.dialogs.ShareDialog
import com.torbevo.bl.net.Api
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_invite_friend.*
import org.jetbrains.anko.startActivity

class InviteFriendActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_friend)
        setTitle(getString(R.string.invite_reward))
        tv_right.text = "查看推荐说明"
        tv_right.setOnClickListener {
            this.startActivity<WebViewActivity>("url" to String.format(Api.HTML_URL, "1"), "title" to "推荐说明")
        }

        tvNext.setOnClickListener {
            ShareDialog().show(supportFragmentManager, "sd")
        }
        // Placeholder until the count arrives; the span from 5 to 7 marks the "0" and the
        // character after it in red.
        tvContent.text = SpanBuilder("已成功邀请0位好友注册，邀请越多，可获得越多优惠券").color(this, 5, 7, R.color.red).build()

        showDialog()
        getData()
    }

    /**
     * 获取数据
     */
    private fun getData() {
        // decodeString gives null when no userId is stored, and the request map then holds that
        // null.
        var userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get().post("user/inviteNumber", mapOf("userId" to userId)).defaultScheduler()
                .subscribe(InviteFriendGetDataResponse(true, this, null, this))
    }
}
