/*
 * Fetches the logged-in user's profile into the header and wires the entry rows. The rows are
 * bound in onFirstVisibleToUser, and the header is refreshed there and again on every later
 * onVisibleToUser. refresh reads the userId that MMKV holds; with none, it shows the logged-out
 * header and sends no request. A successful user/getById answer is stored through saveUserInfo and
 * then drawn by showUser.
 */
package com.torbevo.bl.fragments

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.hidePhone
import com.tencent.mmkv.MMKV
import com.torbevo.bl.R
import com.torbevo.bl.beans.User
import com.torbevo.bl.ext.checkLogin
import com.torbevo.bl.ext.saveUserInfo
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.mine.MineMessageActivity
import com.torbevo.bl.ui.user.AddressManageActivity
import com.torbevo.bl.ui.user.FeedbackActivity
import com.torbevo.bl.ui.user.InviteFriendActivity
import com.torbevo.bl.ui.user.MessageCenterActivity
import com.torbevo.bl.ui.user.MyCollectActivity
import com.torbevo.bl.ui.user.MyCouponsActivity
import com.torbevo.bl.ui.user.SettingActivity
import com.torbevo.bl.ui.user.UserInfoActivity
import com.torbevo.bl.utils.GlideUtils
import org.jetbrains.anko.support.v4.startActivity

/**
 * The 我的 tab: a header with the logged-in user (user/getById) and an entry to each of the
 * user's screens. Logged out, the header asks to log in and the entries go through checkLogin.
 */
class MineFragment : BaseFragment() {
    override fun contentViewId(): Int {
        return R.layout.fragment_mine
    }

    /**
     * Runs once, so each row gets a single listener. Only the settings row skips checkLogin.
     */
    override fun onFirstVisibleToUser() {
        click(R.id.rlHeader) { checkLogin { startActivity<UserInfoActivity>() } }
        click(R.id.tvCollect) { checkLogin { startActivity<MyCollectActivity>() } }
        click(R.id.tvCoupons) { checkLogin { startActivity<MyCouponsActivity>() } }
        click(R.id.tvMessageCenter) { checkLogin { startActivity<MessageCenterActivity>() } }
        click(R.id.tvMineMessage) { checkLogin { startActivity<MineMessageActivity>() } }
        click(R.id.tvInvite) { checkLogin { startActivity<InviteFriendActivity>() } }
        click(R.id.tvAddress) { checkLogin { startActivity<AddressManageActivity>() } }
        click(R.id.tvFeedback) { checkLogin { startActivity<FeedbackActivity>() } }
        click(R.id.tvSetting) { startActivity<SettingActivity>() }
        refresh()
    }

    /**
     * Re-reads the saved userId each time the tab shows again, so a login or logout made on
     * another screen is picked up here.
     */
    override fun onVisibleToUser() {
        super.onVisibleToUser()
        refresh()
    }

    private fun click(id: Int, action: () -> Unit) {
        requireView().findViewById<View>(id).setOnClickListener { action() }
    }

    private fun refresh() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // A null and an empty id both count as logged out. The header is reset, so it does not
        // keep showing an earlier user.
        if (userId.isNullOrEmpty()) {
            showUser(null)
            return
        }
        Api.get().post("user/getById", mapOf("userId" to userId))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<User>(this) {
                override fun onSuccess(data: User?, msg: String?) {
                    // Stored before it is drawn, so the saved user info matches what the header
                    // shows.
                    saveUserInfo(data)
                    showUser(data)
                }
            })
    }

    private fun showUser(user: User?) {
        // The answer can arrive after the fragment's view is gone; then nothing is drawn.
        val view = view ?: return
        GlideUtils.showImageViewToCircle5(context, user?.headPic, view.findViewById<ImageView>(R.id.ivHead))
        // With no user, the name slot shows the log-in prompt and the phone slot is blank.
        // Otherwise the number goes through hidePhone first.
        view.findViewById<TextView>(R.id.tvName).text = user?.alias ?: "登录/注册"
        view.findViewById<TextView>(R.id.tvPhone).text = user?.telephoneNumber?.hidePhone() ?: ""
    }
}
