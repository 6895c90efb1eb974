/*
 * Hosts the app's four-tab bottom navigation in a FragmentTabHost and routes incoming intents to
 * login, coupons or a given tab. onCreate builds the tabs from three parallel arrays indexed
 * alike, registers a local login receiver and, when a user id is stored in MMKV, starts the socket
 * connection and push alias. A "back mode" flag, set by hideBottomTab and cleared by resetUI,
 * makes the back key ask for confirmation instead of using the double-press exit. onDestroy
 * unregisters the receiver and stops the Netty service.
 */
package com.torbevo.bl.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewCompat
import android.view.View
import android.widget.TextView
import android.widget.Toast
import cn.jpush.android.api.JPushInterface
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.alertDialog
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import cn.kt.baselib.widget.FragmentTabHost
import cn.velviren.netty.NettyClient
import com.torbevo.bl.R
import com.torbevo.bl.UpdateManager
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.base.AppHelp
import com.torbevo.bl.dialogs.ConfirmDialog
import com.torbevo.bl.dialogs.LegalProvisionsAndPrivacyPoliciesDialog
import com.torbevo.bl.fragments.DiscoverFragment
import com.torbevo.bl.fragments.HomeFragment
import com.torbevo.bl.fragments.MemberFragment
import com.torbevo.bl.fragments.MineFragment
import com.torbevo.bl.ui.user.MyCouponsActivity
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import java.io.File

class MainActivity : BaseActivity() {

    /**
     * Labels double as tab tags, so index 1 here is the tag that identifies the HomeFragment tab
     * elsewhere in this class.
     */
    private val tabTexts by lazy { arrayOf(getString(R.string.discover), getString(R.string.find_rider), getString(R.string.member), getString(R.string.mine)) }
    /**
     * Must stay the same length and order as tabTexts and fragments, since addTab and onCreate
     * read all three by the same index.
     */
    private val tabImages = arrayOf(R.drawable.discover_selector, R.drawable.home_selector, R.drawable.member_selector, R.drawable.mine_selector)
    private val fragments by lazy { arrayListOf<Class<out BaseFragment>>(DiscoverFragment::class.java, HomeFragment::class.java, MemberFragment::class.java, MineFragment::class.java) }
    /**
     * Lazy, so the same receiver instance is registered in onCreate and unregistered in onDestroy.
     */
    private val loginReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Hops to the UI thread before refreshing coupons and re-binding the push alias
                // for the newly logged-in user.
                runOnUiThread {
                    checkCoupons()
                    setJPushInfo()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A missing extra gives type 0, which falls into the last branch and selects tab 0; a null
        // intent gives null and matches no branch.
        val type = intent?.getIntExtra("type", 0)
        val status = intent?.getIntExtra("STATUS", -1)

        // The checks are independent, so an intent with type 1 and STATUS 1 both starts login and
        // opens coupons.
        if (type == 1) {
            val data = Intent(this, LoginActivity::class.java)
            data.putExtra("isNew", true)
            startActivity(data)
            finish()
        }

        // Request code 6 identifies the coupon screen's result.
        if (status == 1) {
            startActivityForResult<MyCouponsActivity>(6)
        }
        if (type == 9) {
            switchTab(1)
        }

        if (type == 0) {
            switchTab(0)
        }
    }

    /**
     * The tab host must be set up before tabs are added, and the receiver is registered before the
     * first coupon check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        UpdateManager.checkUpdate(this)
        initErrdir()
        findViewById<FragmentTabHost>(android.R.id.tabhost).apply {
            setup(this@MainActivity, supportFragmentManager, R.id.container)
            tabWidget.dividerDrawable = null
            // Each listed literal tag sets its own status bar colour; a tag matching none of them
            // leaves the bar unchanged.
            setOnTabChangedListener {
                if (it == "会员") {
                    immersionBar.statusBarColor(R.color.b_3)
                            .statusBarDarkFont(true)
                            .keyboardEnable(true)
                            .init()
                }
                if (it == "我的") {
                    immersionBar.statusBarColor(R.color.orange)
                            .statusBarDarkFont(true)
                            .keyboardEnable(true)
                            .init()
                }
                if (it == "附近") {
                    immersionBar.statusBarColor(R.color.white)
                            .statusBarDarkFont(true)
                            .keyboardEnable(true)
                            .init()
                }
                if (it == "找帮手") {
                    immersionBar.statusBarColor(R.color.white)
                            .statusBarDarkFont(true)
                            .keyboardEnable(true)
                            .init()
                }
                // Searches all attached fragments for the HomeFragment instance, which may not
                // exist yet if its tab was never opened.
                val fragment = supportFragmentManager.fragments.filter {
                    it.javaClass == HomeFragment::class.java
                }.firstOrNull()
                // The hint is true only while the selected tag equals tabTexts[1] and false for
                // every other tab.
                fragment?.userVisibleHint = it == tabTexts[1]
            }
        }
        ViewCompat.setElevation(findViewById(android.R.id.tabhost), dip(5).toFloat())
        // Builds one tab per label, pairing tabTexts[i] with tabImages[i] and fragments[i].
        tabTexts.forEachIndexed { index, s ->
            findViewById<FragmentTabHost>(android.R.id.tabhost).apply {
                newTabSpec(s).setIndicator(addTab(index)).apply {
                    addTab(this, fragments[index], null)
                }
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, android.content.IntentFilter("action_login_success"))
        checkCoupons()
        // Socket and push alias are started only when a non-empty user id is already stored;
        // otherwise the login receiver handles the push alias later.
        if (!MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
            connectWebSocket()
            setJPushInfo()
        }
        showLegal()
        requireNotificationEnabled()
    }

    private fun showLegal() {
        if (!MMKV.defaultMMKV().decodeBool("privacyPolicies", false)) {
            LegalProvisionsAndPrivacyPoliciesDialog().show(supportFragmentManager, "lpapp")
        }
    }

    fun checkCoupons() {
        val sequence = MMKV.defaultMMKV().decodeString("userId")
        if (sequence.isNullOrEmpty()) {

        }
    }

    /**
     * The connection is made only when the application object is an MApplication.
     */
    private fun connectWebSocket() {
        if (application is MApplication) {
            (application as MApplication).connect()
        }
    }

    /**
     * Inflates a tab indicator whose TextView shows the label with the icon drawn above it.
     */
    private fun addTab(i: Int): View {
        return View.inflate(this, R.layout.tab_home_bottom_content, null).apply {
            findViewById<TextView>(R.id.img).apply {
                setCompoundDrawablesWithIntrinsicBounds(0, tabImages[i], 0, 0)
                text = tabTexts[i]
            }
        }
    }

    /**
     * True while the bottom tabs are hidden; it changes what the back key does.
     */
    private var isBackMode = false
    fun hideBottomTab() {
        isBackMode = true
        findViewById<FragmentTabHost>(android.R.id.tabhost).gone()
    }

    fun switchTab(index: Int) {
        findViewById<FragmentTabHost>(android.R.id.tabhost).currentTab = index
    }

    /**
     * The listener calls resetUI only for index 0 and otherwise leaves the tabs hidden.
     */
    fun showTab() {
        ConfirmDialog().withArguments("msg" to "取消发单后信息将会被清除", "left" to "取消发单", "right" to "继续发单").apply {
            setDialogListener { i, _ ->
                if (i == 0) resetUI()
            }
            show(supportFragmentManager, "cc")
        }
    }

    fun resetUI() {
        isBackMode = false
        findViewById<FragmentTabHost>(android.R.id.tabhost).visible()
        // HomeFragment is registered at index 1, so this lookup must be kept in step with the tab
        // order in fragments.
        if (supportFragmentManager.findFragmentByTag(tabTexts[1]) is HomeFragment) {
            (supportFragmentManager.findFragmentByTag(tabTexts[1]) as HomeFragment).resetUI()
        }
    }

    /**
     * The sequence argument is a random integer from 0 to 99, and the alias is the stored user id.
     */
    fun setJPushInfo() {
        JPushInterface.setAlias(
                this,
                (Math.random() * 100).toInt(),
                MMKV.defaultMMKV().decodeString("userId")
        )
    }

    private var mExitTime: Long = 0
    /**
     * In back mode the confirmation dialog replaces exiting. Otherwise two presses within 2000 ms
     * exit: a press at 10000 ms with mExitTime 0 shows the toast and stores 10000, then a press at
     * 11500 ms gives 1500 and calls super.
     */
    override fun onBackPressed() {
        if (isBackMode) {
            showTab()
        } else {
            if (System.currentTimeMillis() - mExitTime > 2000) {//如果两次按键时间间隔大于2秒，则不退出
                Toast.makeText(this, "再次点击退出应用", Toast.LENGTH_SHORT).show()
                mExitTime = System.currentTimeMillis()//更新mExitTime
            } else {
                super.onBackPressed()
            }
        }
    }
    /**
     * Both cleanups share one try, so an exception from unregistering skips stopWebService; it is
     * printed and destruction still proceeds.
     */
    override fun onDestroy() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver)
            NettyClient.getInstance().stopWebService()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * Creates the nested log folder on external storage only when write permission is held, and
     * mkdirs builds any missing parent folders.
     */
    private fun initErrdir() {
        if (AppHelp.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            val errorDir = Environment.getExternalStorageDirectory().absolutePath + "/Bailing/log/"
            val file = File(errorDir)
            if (!file.exists()) {
                file.mkdirs()
            }
        }
    }

    /**
     * Returns at once when notifications are enabled; otherwise the dialog's positive button opens
     * a settings screen.
     */
    private fun requireNotificationEnabled() {
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) return
        alertDialog("提示","请在‘通知’中打开通知权限", true, "去开启","取消",
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    val intent = Intent()
                    // Checked from newest API level down; O uses the package extra, Lollipop
                    // through Nougat use package name plus uid, and KitKat uses the app details
                    // page.
                    when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                            intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                        }
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                            intent.putExtra("app_package", packageName)
                            intent.putExtra("app_uid", applicationInfo.uid)
                        }
                        Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT -> {
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:" + packageName)
                        }
                        else -> {
                            // Any level below KitKat opens the app details page in a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                            intent.data = Uri.fromParts("package", packageName, null)
                        }
                    }
                    startActivity(intent)
                },
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                }
        )
    }
}
