package com.torbevo.bl.mine

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TabHost
import android.widget.TextView
import com.tencent.mmkv.MMKV
import com.torbevo.bl.R
import com.torbevo.bl.dialogs.ConfirmDialog
import com.torbevo.bl.dialogs.ShareDialog
import com.torbevo.bl.start.Harness
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.user.BusinessJoinActivity
import com.torbevo.bl.ui.user.FeedbackActivity
import com.torbevo.bl.ui.user.InviteFriendActivity
import com.torbevo.bl.ui.user.SettingActivity
import com.torbevo.bl.ui.user.UserInfoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class MineTest {
    private lateinit var server: StubServer
    private val kv get() = MMKV.defaultMMKV()

    @Before
    fun setUp() {
        server = Harness.startServer()
        kv.encode("privacyPolicies", true)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    private fun mineTab(): MainActivity {
        val main = open(MainActivity::class.java)
        main.switchTab(3)
        Harness.waitUntil { main.findViewById<TextView>(R.id.tvName) != null }
        return main
    }

    @Test
    fun tabLoggedOutAsksForLogin() {
        val main = mineTab()
        assertEquals("我的", main.findViewById<TabHost>(android.R.id.tabhost).currentTabTag)
        assertEquals("登录/注册", main.findViewById<TextView>(R.id.tvName).text.toString())
        main.findViewById<TextView>(R.id.tvCollect).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun tabLoggedInShowsUserAndEntries() {
        kv.encode("userId", StubServer.SEED_USER_ID)
        val main = mineTab()
        Harness.waitUntil { main.findViewById<TextView>(R.id.tvName).text.toString() == "测试用户" }
        assertEquals("138****0001", main.findViewById<TextView>(R.id.tvPhone).text.toString())
        main.findViewById<android.view.View>(R.id.rlHeader).performClick()
        assertEquals(UserInfoActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.findViewById<TextView>(R.id.tvInvite).performClick()
        assertEquals(InviteFriendActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutClearsTheSession() {
        kv.encode("userId", StubServer.SEED_USER_ID)
        kv.encode("token", "t")
        val setting = open(SettingActivity::class.java)
        setting.findViewById<TextView>(R.id.logoutView).performClick()
        var dialog: ConfirmDialog? = null
        Harness.waitUntil {
            dialog = setting.supportFragmentManager.fragments.filterIsInstance<ConfirmDialog>().firstOrNull()
            dialog?.view != null
        }
        dialog!!.requireView().findViewById<TextView>(R.id.tv_right).performClick()
        assertNull(kv.decodeString("userId"))
        assertNull(kv.decodeString("token"))
        val next = shadowOf(setting).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra("type", 0))
    }

    @Test
    fun feedbackRefusedWhenEmptyThenSent() {
        kv.encode("userId", StubServer.SEED_USER_ID)
        kv.encode("userPhone", StubServer.SEED_PHONE)
        val feedback = open(FeedbackActivity::class.java)
        val send = feedback.findViewById<TextView>(cn.kt.baselib.R.id.tv_right)
        send.performClick()
        assertEquals("反馈内容不能为空 ", ShadowToast.getTextOfLatestToast())
        feedback.findViewById<EditText>(R.id.etContent).setText("下单很方便")
        send.performClick()
        Harness.waitUntil { ShadowToast.getTextOfLatestToast() == "反馈成功" }
    }

    @Test
    fun inviteCountAndShareSheet() {
        kv.encode("userId", StubServer.SEED_USER_ID)
        val invite = open(InviteFriendActivity::class.java)
        Harness.waitUntil { invite.findViewById<TextView>(R.id.tvContent).text.startsWith("已成功邀请0位") }
        invite.findViewById<TextView>(R.id.tvNext).performClick()
        Harness.waitUntil { invite.supportFragmentManager.findFragmentByTag("sd") is ShareDialog }
    }

    @Test
    fun businessJoinRefusedWithAMissingField() {
        val join = open(BusinessJoinActivity::class.java)
        join.findViewById<TextView>(R.id.btnApplyView).performClick()
        assertEquals("请填写对您的称呼", ShadowToast.getTextOfLatestToast())
        join.findViewById<EditText>(R.id.etNickView).setText("王")
        join.findViewById<TextView>(R.id.btnApplyView).performClick()
        assertEquals("请填写店铺名称", ShadowToast.getTextOfLatestToast())
        assertTrue(!join.isFinishing)
    }
}
