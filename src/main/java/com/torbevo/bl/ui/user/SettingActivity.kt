/*
 * Shows the app version and routes the settings rows to the account security screen, three web
 * pages, a logout confirmation and an update check. The web pages share one URL template,
 * Api.HTML_URL, filled with a different page argument for each. Logout only runs after the
 * confirmation dialog reports code 1: local login info is cleared first, then the Netty service
 * and JPush alias are torn down with errors ignored, and MainActivity is started with type 1.
 */
package com.torbevo.bl.ui.user

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.log
import cn.velviren.netty.NettyClient
import com.torbevo.bl.R
import com.torbevo.bl.UpdateManager
import com.torbevo.bl.dialogs.ConfirmDialog
import com.torbevo.bl.ext.clearLoginInfo
import com.torbevo.bl.net.Api
import com.torbevo.bl.ui.MainActivity
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class SettingActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setTitle(getString(R.string.setting))


        // getVersionName yields an empty string rather than failing, so this field is left blank
        // when the version can't be read.
        findViewById<TextView>(R.id.tv_versionName).text = getVersionName()

        // 账户与安全
        findViewById<TextView>(R.id.accountSafeView).setOnClickListener {
            startActivityForResult<AccountSafeActivity>(0)
        }
        // 平台协议
        findViewById<TextView>(R.id.platformAgreementView).setOnClickListener {
            // The page argument picks the document: "4" for the platform agreement, "0" for the
            // user agreement and privacy policy below, and "2" for about us.
            startActivity<WebViewActivity>("url" to String.format(Api.HTML_URL, "4"), "title" to "平台协议")
        }
        findViewById<TextView>(R.id.tvLow).setOnClickListener {
            startActivity<WebViewActivity>("url" to String.format(Api.HTML_URL, "0"), "title" to "用户协议与隐私政策")
        }
        // 关于我们
        findViewById<TextView>(R.id.aboutUsView).setOnClickListener {
            startActivity<WebViewActivity>("url" to String.format(Api.HTML_URL, "2"), "title" to "关于我们")
        }
        // 退出登录
        findViewById<TextView>(R.id.logoutView).setOnClickListener {
            val dialog = ConfirmDialog()
            dialog.withArguments("msg" to "您确定要退出当前登录账号吗？")
            // Only result code 1 logs out; any other code leaves the session as it is.
            dialog.setDialogListener { resultCode, _ ->
                when (resultCode) {
                    1 -> {
                        // Login info is cleared before the service calls so that an exception from
                        // them can't leave the local session in place.
                        clearLoginInfo()
                        // Exceptions are swallowed so a failure to stop the socket service or
                        // remove the push alias still lets the logout reach MainActivity.
                        try {
                            NettyClient.getInstance().stopWebService()
                            JPushInterface.deleteAlias(this@SettingActivity, 1)
                        } catch (ignore: Exception) {

                        }
                        startActivity<MainActivity>("type" to 1)
                    }
                }
            }
            dialog.show(supportFragmentManager, "logout")
        }

        findViewById<LinearLayout>(R.id.tv_checkUpgrade)
            .setOnClickListener {
                UpdateManager.checkUpdate(this, true)
            }
    }

    /**
     * Returns the package's versionName, or an empty string if it is empty or the lookup fails. A
     * null versionName fails Kotlin's null check on assignment to the non-null variable, is caught
     * and logged, and also gives an empty string.
     */
    private fun getVersionName(): String {
        var version = ""
        try {
            val packageManager = packageManager
            val packInfo = packageManager.getPackageInfo(packageName, 0)
            version = packInfo.versionName
            if (version.isNotEmpty()) {
                return version
            }
        } catch (e: Exception) {
            log(e.toString())
        }
        return ""
    }
}
