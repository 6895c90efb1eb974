/*
 * Robolectric tests of the 我的 tab of MainActivity and the screens reached from it: settings and
 * logout, feedback with a photo, invites and sharing, the business and rider join forms, profile
 * and avatar edits, favourites, notices and conversations. Each test gets a fresh StubServer from
 * Harness and logs in only by writing userId, and where needed the phone, token or IM token, into
 * the default MMKV. Child screens are built from the intents their parent started, and results go
 * back through receiveResult. pickPhoto drives that chain through SelectPhotoDialog for both the
 * feedback and avatar tests. The shown, byText and call helpers come from AddressTest.kt in the
 * same package.
 */
package com.torbevo.bl.mine

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TabHost
import android.widget.TextView
import cn.kt.baselib.activity.CropImageActivity
import cn.kt.baselib.activity.SelectPhotoDialog
import cn.kt.baselib.widget.MDatePicker
import com.tencent.mmkv.MMKV
import com.torbevo.bl.R
import com.torbevo.bl.dialogs.ConfirmDialog
import com.torbevo.bl.dialogs.ShareDialog
import com.torbevo.bl.start.Harness
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.ShopDetailActivity
import com.torbevo.bl.ui.mine.MineMessageActivity
import com.torbevo.bl.ui.mine.MineTzFragment
import com.torbevo.bl.ui.mine.MineXxFragment
import com.torbevo.bl.ui.mine.adapter.ConversationListAdapterEx
import com.torbevo.bl.ui.user.AccountSafeActivity
import com.torbevo.bl.ui.user.AddressManageActivity
import com.torbevo.bl.ui.user.MyCouponsActivity
import com.torbevo.bl.ui.user.BusinessJoinActivity
import com.torbevo.bl.ui.user.FeedbackActivity
import com.torbevo.bl.ui.user.InviteFriendActivity
import com.torbevo.bl.ui.user.MessageCenterActivity
import com.torbevo.bl.ui.user.MyCollectActivity
import com.torbevo.bl.ui.user.RiderJoinActivity
import com.torbevo.bl.ui.user.SettingActivity
import com.torbevo.bl.ui.user.UserInfoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File
import java.io.FileOutputStream
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MineTest {
    /**
     * Assigned in setUp for every test and stopped in tearDown; several tests read its state back
     * through lastFeedback, addNotice or call.
     */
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
        // Index 3 is this tab; the wait needs only tvName to exist, whoever is logged in.
        main.switchTab(3)
        Harness.waitUntil { main.findViewById<TextView>(R.id.tvName) != null }
        return main
    }

    @Test
    fun tabLoggedOutAsksForLogin() {
        val main = mineTab()
        assertEquals("我的", main.findViewById<TabHost>(android.R.id.tabhost).currentTabTag)
        // When logged out, the name slot offers login instead of a name.
        assertEquals("登录/注册", main.findViewById<TextView>(R.id.tvName).text.toString())
        // With no user, an entry such as favourites starts LoginActivity instead of its own
        // screen.
        main.findViewById<TextView>(R.id.tvCollect).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun tabLoggedInShowsUserAndEntries() {
        kv.encode("userId", StubServer.SEED_USER_ID)
        val main = mineTab()
        // The name arrives from the server's profile of the seed user.
        Harness.waitUntil { main.findViewById<TextView>(R.id.tvName).text.toString() == "测试用户" }
        // The phone is expected with four digits replaced by stars.
        assertEquals("138****0001", main.findViewById<TextView>(R.id.tvPhone).text.toString())
        // Each entry in turn must start exactly its screen. nextStartedActivity removes the
        // intent, so every check sees only its own click; a click that starts nothing returns null
        // and fails on !!.
        for ((id, screen) in listOf(R.id.rlHeader to UserInfoActivity::class, R.id.tvInvite to InviteFriendActivity::class,
                R.id.tvCollect to MyCollectActivity::class, R.id.tvCoupons to MyCouponsActivity::class,
                R.id.tvMessageCenter to MessageCenterActivity::class, R.id.tvMineMessage to MineMessageActivity::class,
                R.id.tvAddress to AddressManageActivity::class, R.id.tvFeedback to FeedbackActivity::class,
                R.id.tvSetting to SettingActivity::class)) {
            main.findViewById<View>(id).performClick()
            assertEquals(screen.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun logoutClearsTheSession() {
        kv.encode("userId", StubServer.SEED_USER_ID)
        // A token is stored so that logout has one to clear.
        kv.encode("token", "t")
        val setting = open(SettingActivity::class.java)
        setting.findViewById<TextView>(R.id.logoutView).performClick()
        var dialog: ConfirmDialog? = null
        // ConfirmDialog is a fragment; each poll looks it up again until its view exists.
        Harness.waitUntil {
            dialog = setting.supportFragmentManager.fragments.filterIsInstance<ConfirmDialog>().firstOrNull()
            dialog?.view != null
        }
        dialog!!.requireView().findViewById<TextView>(R.id.tv_right).performClick()
        // Both keys are already cleared when the click returns, with no wait.
        assertNull(kv.decodeString("userId"))
        assertNull(kv.decodeString("token"))
        val next = shadowOf(setting).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra("type", 0))
        // the running MainActivity below takes it in onNewIntent (which routes type 1 to the login)
        val info = RuntimeEnvironment.getApplication().packageManager.getActivityInfo(next.component!!, 0)
        assertEquals(android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode)
    }

    @Test
    fun settingsShowTheVersionAndOpenTheirPages() {
        val setting = open(SettingActivity::class.java)
        assertEquals("1.0.0", setting.findViewById<TextView>(R.id.tv_versionName).text.toString())
        // Clicks the view and returns the intent it started.
        fun opens(id: Int) = setting.findViewById<View>(id).performClick().let { Harness.nextStarted(setting) }
        assertEquals(AccountSafeActivity::class.java.name, opens(R.id.accountSafeView).component!!.className)
        // Each entry opens the web page on the server's port with its own type number in the
        // query; for example, the agreement's url ends in type=4.
        for ((id, page) in listOf(R.id.platformAgreementView to 4, R.id.tvLow to 0, R.id.aboutUsView to 2))
            assertEquals("http://localhost:${server.httpPort()}/h5/index.html?type=$page", opens(id).getStringExtra("url"))
        setting.findViewById<View>(R.id.tv_checkUpgrade).performClick()
        // The installed version is also 1.0.0, so the check reports that it is up to date.
        assertEquals("当前已是最新版本 1.0.0", ShadowToast.getTextOfLatestToast())
        // a pushed version no newer than the installed one withdraws its notification
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(android.app.NotificationManager::class.java)
        // Notifications 1 and 2 are posted, then the receiver gets a received-notification intent
        // for each, naming its id and a pushed version. Version 1.0.0 is not newer than the
        // installed 1.0.0, so notification 1 is cancelled; 1.0.1 is newer, so notification 2
        // stays.
        for ((id, version) in listOf(1 to "1.0.0", 2 to "1.0.1")) {
            nm.notify(id, android.app.Notification())
            // onReceive is called directly, without sending a broadcast.
            com.torbevo.bl.jpush.MyReceiver().onReceive(app, Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                .putExtra("cn.jpush.android.NOTIFICATION_ID", id).putExtra("cn.jpush.android.EXTRA", "{\"version\":\"$version\"}"))
        }
        assertNull(shadowOf(nm).getNotification(1))
        assertNotNull(shadowOf(nm).getNotification(2))
    }

    @Test
    fun feedbackRefusedWhenEmptyThenSent() {
        kv.encode("userId", StubServer.SEED_USER_ID)
        kv.encode("userPhone", StubServer.SEED_PHONE)
        val feedback = open(FeedbackActivity::class.java)
        val send = feedback.findViewById<TextView>(cn.kt.baselib.R.id.tv_right)
        send.performClick()
        // The expected toast text ends with a space.
        assertEquals("反馈内容不能为空 ", ShadowToast.getTextOfLatestToast())
        val images = feedback.findViewById<RecyclerView>(R.id.rvImages)
        // Before any photo, the grid has one child: the tile that starts the picker.
        Harness.waitUntil { images.childCount == 1 }
        // This click starts the picker that pickPhoto then takes from the queue.
        images.getChildAt(0).findViewById<View>(R.id.sdvImg).performClick()
        pickPhoto(feedback)
        Harness.waitUntil { images.childCount == 2 }
        feedback.findViewById<EditText>(R.id.etContent).setText("下单很方便")
        send.performClick()
        Harness.waitUntil { ShadowToast.getTextOfLatestToast() == "反馈成功" }
        // Pulls the picOne value out of the server's last feedback text, up to the next quote or
        // comma; the uploaded file must then be fetchable and non-empty.
        val pic = Regex("\"picOne\":\"([^\",]+)\"").find(server.lastFeedback()!!)!!.groupValues[1]
        assertTrue(URL(pic).readBytes().isNotEmpty())
    }

    @Test
    fun inviteCountAndShareSheet() {
        kv.encode("userId", StubServer.SEED_USER_ID)
        val invite = open(InviteFriendActivity::class.java)
        // The seed user has invited nobody yet.
        Harness.waitUntil { invite.findViewById<TextView>(R.id.tvContent).text.startsWith("已成功邀请0位") }
        invite.findViewById<TextView>(cn.kt.baselib.R.id.tv_right).performClick()
        // The right toolbar text opens the web page with type=1.
        assertEquals("http://localhost:${server.httpPort()}/h5/index.html?type=1", Harness.nextStarted(invite).getStringExtra("url"))
        invite.findViewById<TextView>(R.id.tvNext).performClick()
        // The share sheet is a fragment tagged "sd".
        Harness.waitUntil { invite.supportFragmentManager.findFragmentByTag("sd") is ShareDialog }
        // a share to WeChat closes the sheet once the share service answers
        dialogView(invite, "sd").findViewById<View>(R.id.fl_wechat).performClick()
        Harness.waitUntil { invite.supportFragmentManager.findFragmentByTag("sd") == null }
    }

    @Test
    fun businessJoinRefusedWithAMissingFieldThenSent() {
        val join = open(BusinessJoinActivity::class.java)
        join.findViewById<TextView>(R.id.btnApplyView).performClick()
        // Fields are refused in order: the name first, then the shop name.
        assertEquals("请填写对您的称呼", ShadowToast.getTextOfLatestToast())
        join.findViewById<EditText>(R.id.etNickView).setText("王")
        join.findViewById<TextView>(R.id.btnApplyView).performClick()
        assertEquals("请填写店铺名称", ShadowToast.getTextOfLatestToast())
        join.findViewById<EditText>(R.id.etShopName).setText("王记面馆")
        // The area is picked through an AlertDialog; item 1 is its second entry.
        join.findViewById<View>(R.id.tvArea).performClick()
        Harness.waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        join.findViewById<EditText>(R.id.etPhoneView).setText("13900000008")
        join.findViewById<TextView>(R.id.btnApplyView).performClick()
        // With all fields set, submitting finishes the screen and shows the success toast.
        Harness.waitUntil { join.isFinishing }
        assertEquals("申请成功，平台会尽快与您联系", ShadowToast.getTextOfLatestToast())
    }

    /** The view of the dialog the activity shows under this tag, once shown. */
    private fun dialogView(host: android.support.v4.app.FragmentActivity, tag: String): View {
        var view: View? = null
        // view is set inside the lambda on each poll; the wait ends once the tagged fragment has a
        // view.
        Harness.waitUntil { view = host.supportFragmentManager.findFragmentByTag(tag)?.view; view != null }
        return view!!
    }

    @Test
    fun profileEditsNickGenderBirthday() {
        kv.encode("userId", StubServer.SEED_USER_ID)
        val info = open(UserInfoActivity::class.java)
        fun shows(id: Int) = info.findViewById<TextView>(id).text.toString()
        // The first values come from the server's profile.
        Harness.waitUntil { shows(R.id.tvNickView1) == "测试用户" }
        assertEquals("男", shows(R.id.tvGenderView1))
        info.findViewById<View>(R.id.tvNickView).performClick()
        dialogView(info, "editNick").run {
            // The spaces around the nickname are expected to be trimmed, so it shows as 小王.
            findViewById<EditText>(R.id.etContent).setText(" 小王 ")
            findViewById<View>(R.id.tvSubmit).performClick()
        }
        Harness.waitUntil { shows(R.id.tvNickView1) == "小王" }
        info.findViewById<View>(R.id.tvGenderView).performClick()
        dialogView(info, "gender").findViewById<View>(R.id.tvFemale).performClick()
        Harness.waitUntil { shows(R.id.tvGenderView1) == "女" }
        info.findViewById<View>(R.id.tvBirthdayView).performClick()
        dialogView(info, "time").run {
            // Months count from zero, as in DatePicker: (2000, 0, 2) is shown as 2000-01-02.
            findViewById<MDatePicker>(R.id.mDatePicker).updateDate(2000, 0, 2)
            findViewById<View>(R.id.tvSure).performClick()
        }
        Harness.waitUntil { shows(R.id.tvBirthdayView1) == "2000-01-02" }
        // A fresh UserInfoActivity loads the profile again, so all three edits must have reached
        // the server.
        val again = open(UserInfoActivity::class.java)
        Harness.waitUntil { again.findViewById<TextView>(R.id.tvNickView1).text.toString() == "小王" }
        assertEquals("女", again.findViewById<TextView>(R.id.tvGenderView1).text.toString())
        assertEquals("2000-01-02", again.findViewById<TextView>(R.id.tvBirthdayView1).text.toString())
    }

    /** A photo picked from the gallery in the picker [host] has just started; the picker's answer goes back to [host]. */
    private fun pickPhoto(host: Activity) {
        // Writes a 60×40 PNG into the cache, makes the gallery intent resolvable, opens the picker
        // from the intent host just started, clicks its gallery choice and answers it with the
        // file's uri, then hands the picker's own result back to host.
        val app = RuntimeEnvironment.getApplication()
        val photo = File(app.cacheDir, "me.png")
        FileOutputStream(photo).use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val gallery = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        // Registers an activity that resolves the gallery intent; its names only need to be
        // present and it is never launched.
        shadowOf(app.packageManager).addResolveInfoForIntent(gallery, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { name = "Gallery"; packageName = "gallery"; applicationInfo = ApplicationInfo().apply { packageName = "gallery" } }
        })
        val toPick = Harness.nextStarted(host)
        val picker = open(SelectPhotoDialog::class.java, toPick)
        picker.findViewById<View>(android.R.id.content).byText("从相册选择")!!.performClick()
        // The intent answered is the last one the picker started, expected to be the gallery
        // request.
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        shadowOf(host).receiveResult(toPick, Activity.RESULT_OK, shadowOf(picker).resultIntent)
    }

    @Test
    fun avatarPickedCroppedAndUploaded() {
        kv.encode("userId", StubServer.SEED_USER_ID)
        val info = open(UserInfoActivity::class.java)
        info.findViewById<View>(R.id.tvHeadView).performClick()
        pickPhoto(info)
        val toCrop = Harness.nextStarted(info)
        val crop = open(CropImageActivity::class.java, toCrop)
        // The confirm button is clicked only once the content has a nonzero width.
        Harness.waitUntil { crop.findViewById<View>(android.R.id.content).width > 0 }
        crop.findViewById<View>(android.R.id.content).byText("确定")!!.performClick()
        // The crop result carries the cropped file's path in "data".
        val cropped = File(shadowOf(crop).resultIntent.getStringExtra("data")!!)
        shadowOf(info).receiveResult(toCrop, Activity.RESULT_OK, shadowOf(crop).resultIntent)
        // Polls the profile until its JSON holds "-" followed by the cropped file's name.
        Harness.waitUntil { call(server, "getById").contains("-" + cropped.name) }
        val headPic = Regex("\"headPic\":\"([^\"]+)\"").find(call(server, "getById"))!!.groupValues[1]
        // The stored avatar must match the cropped file byte for byte.
        assertTrue(URL(headPic).readBytes().contentEquals(cropped.readBytes()))
    }

    @Test
    fun favouritesListedAndOpened() {
        kv.encode("userId", StubServer.SEED_USER_ID)
        // collectionCode 0 adds merchant 102 to the seed user's favourites on the server.
        call(server, "userCollectionRecord/addOrDelete", "merchantId" to 102, "collectionCode" to 0)
        val collect = open(MyCollectActivity::class.java)
        val list = collect.findViewById<RecyclerView>(R.id.mRecyclerView)
        Harness.waitUntil { shown(list, R.id.tv_shopName) == listOf("鲜果茶坊") }
        list.getChildAt(0).performClick()
        val next = Harness.nextStarted(collect)
        assertEquals(ShopDetailActivity::class.java.name, next.component!!.className)
        // The shop id travels as a string extra.
        assertEquals("102", next.getStringExtra("id"))
    }

    @Test
    fun messagesPagedThenShownRead() {
        kv.encode("userId", StubServer.SEED_USER_ID)
        // Ten notices are added on top of the server's own two; the first page of ten holds only
        // the added ones, starting with 通知1.
        for (i in 1..10) server.addNotice("通知$i", "内容$i")
        val messages = open(MineMessageActivity::class.java)
        val tz = messages.supportFragmentManager.fragments.filterIsInstance<MineTzFragment>().single()
        val list = messages.findViewById<RecyclerView>(R.id.rv_tz)
        fun dots() = (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.redDotView).visibility }
        Harness.waitUntil { shown(list, R.id.tvTitle).size == 10 }
        assertEquals("通知1", shown(list, R.id.tvTitle)[0])
        // All ten start unread, with their dots visible.
        assertEquals(List(10) { View.VISIBLE }, dots())
        // The fragment's load-more and refresh handlers are called directly with the srl_tz view,
        // without a gesture.
        tz.onLoadMore(messages.findViewById(R.id.srl_tz))
        Harness.waitUntil { shown(list, R.id.tvTitle).size == 12 }
        // The second page adds the server's two own notices, twelve in all.
        assertEquals(listOf("系统维护", "欢迎使用"), shown(list, R.id.tvTitle).takeLast(2))
        tz.onRefresh(messages.findViewById(R.id.srl_tz))
        // Refreshing loads the first ten again, now with every dot gone.
        Harness.waitUntil { shown(list, R.id.tvTitle).size == 10 && dots().all { it == View.GONE } }

        val center = open(MessageCenterActivity::class.java)
        val rows = center.findViewById<RecyclerView>(R.id.mRecyclerView)
        // The message center lists all twelve at once.
        Harness.waitUntil { shown(rows, R.id.tvTitle).size == 12 }
        assertEquals("内容1", shown(rows, R.id.tvContent)[0])
        // getChildAt for all twelve relies on shown having just laid out every row.
        assertTrue((0 until 12).all { rows.getChildAt(it).findViewById<View>(R.id.redDotView).visibility == View.GONE })
    }

    @Test
    fun messagesSystemConversationsTab() {
        kv.encode("userId", StubServer.SEED_USER_ID)
        // An IM token is stored with the user id before the screen opens.
        kv.encode("imToken", "t")
        val messages = open(MineMessageActivity::class.java)
        messages.findViewById<View>(R.id.fl_xx).performClick()
        val fragments = messages.supportFragmentManager
        Harness.waitUntil { fragments.fragments.filterIsInstance<MineXxFragment>().singleOrNull()?.isVisible == true }
        // The fragment's root view is itself the ListView, backed by ConversationListAdapterEx;
        // the notices fragment is hidden, not removed.
        assertTrue((fragments.fragments.filterIsInstance<MineXxFragment>().single().view as ListView).adapter is ConversationListAdapterEx)
        assertTrue(fragments.fragments.filterIsInstance<MineTzFragment>().single().isHidden)
    }

    @Test
    fun riderJoinRefusedWithAMissingFieldThenSent() {
        val join = open(RiderJoinActivity::class.java)
        val apply = join.findViewById<View>(R.id.btnApplyView)
        // The download entry starts an intent whose data is the fixed address checked next.
        join.findViewById<View>(R.id.tvDownloadApp).performClick()
        assertEquals("https://www.pgyer.com/nsA7", shadowOf(join).nextStartedActivity.dataString)
        join.findViewById<EditText>(R.id.etNickView).setText("赵")
        apply.performClick()
        // Here the area is checked before the phone.
        assertEquals("请选择区域", ShadowToast.getTextOfLatestToast())
        join.findViewById<View>(R.id.tvArea).performClick()
        Harness.waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Item 1 of the area list is 渝中区.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("渝中区", join.findViewById<TextView>(R.id.tvArea).text.toString())
        apply.performClick()
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast())
        join.findViewById<EditText>(R.id.etPhoneView).setText("13900000009")
        apply.performClick()
        // With all fields set, submitting finishes the screen.
        Harness.waitUntil { join.isFinishing }
        assertEquals("申请成功，平台会尽快与您联系", ShadowToast.getTextOfLatestToast())
    }
}
