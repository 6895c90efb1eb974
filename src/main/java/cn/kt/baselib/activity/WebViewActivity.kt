/*
 * Shows either a web page or an HTML string taken from the launching intent, inside the title-bar
 * frame. initView configures the WebView and installs two clients. The chrome client can copy page
 * titles into the bar and forwards page file-chooser requests to a system image picker. The view
 * client shows a dialog during loads and hands non-web links to installed apps. The picker result
 * returns through onActivityResult, which answers whichever stored callback is pending and then
 * clears both.
 */
package cn.kt.baselib.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import cn.kt.baselib.R

class WebViewActivity : TitleActivity() {

    /**
     * Callback from the array-based file-chooser hook, held until onActivityResult answers it.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Single-URI callback from the older hook, held the same way.
     */
    private var mValueCallback: ValueCallback<Uri>? = null

    private val webView: WebView by lazy { findViewById<WebView>(R.id.webView) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // A missing title extra passes null, which leaves the title text empty.
        setTitle(intent.getStringExtra("title"))
        initView()
    }

    /**
     * 重置标题
     * @return Boolean true 重置 ; false 不重置
     */
    protected open fun resetTitle(): Boolean {
        return false
    }

    private fun initView() {
        webView.settings.run {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            defaultTextEncodingName = "utf-8"
            domStorageEnabled = true
            allowContentAccess = true
            allowFileAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            // Every load goes to the network instead of the WebView cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                super.onReceivedTitle(view, title)
                // The page's title replaces the intent title only when resetTitle returns true; as
                // written it returns false, so the intent title stays.
                if (resetTitle()) {
                    setTitle(title)
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                valueCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning true below tells the WebView the app will invoke this callback, so it
                // is stored for onActivityResult to answer exactly once, with null on cancel.
                mFilePathCallback = valueCallback
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/*"
                }
                val intentChooser = Intent.createChooser(intent, "选择图片")
                // onActivityResult checks this same request code to pick out the chooser's result.
                startActivityForResult(intentChooser, 0x12)
                return true
            }

            // Overrides WebChromeClient's hidden file-chooser hook (public in the framework jar).
            override fun openFileChooser(valueCallback: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
                mValueCallback = valueCallback
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/*"
                }
                val intentChooser = Intent.createChooser(intent, "选择图片")
                startActivityForResult(intentChooser, 0x12)
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                dismissDialog()
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // showDialog on start and dismissDialog on finish bracket each page load.
                showDialog()
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                // True means openApp already launched an app, so the WebView skips the URL; false
                // lets the WebView load it.
                return openApp(url)
            }
        }
        val type = intent.getIntExtra("type", 0)
        val url = intent.getStringExtra("url")
        // A type of 1 treats the url extra as HTML markup. Any other value, including a missing
        // extra (default 0), loads it as an address.
        if (type == 1) {
            webView.loadData(url, "text/html; charset=utf-8", "utf-8")
        } else {
            webView.loadUrl(url)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0x12) {
            if (mFilePathCallback == null && mValueCallback == null) return
            // A cancel or missing data yields null, so the page learns the chooser was dismissed;
            // a picked image under RESULT_OK yields a one-element array holding its URI.
            val results = if (data == null || resultCode != Activity.RESULT_OK)
                null
            else arrayOf(data.data)
            mFilePathCallback?.onReceiveValue(results)

            val result = if (data == null || resultCode != Activity.RESULT_OK)
                null
            else data.data
            mValueCallback?.onReceiveValue(result)

            // Both callbacks are cleared so a later result cannot reach one that was already
            // answered.
            mValueCallback = null
            mFilePathCallback = null
        }
    }

    private fun openApp(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        try {
            // Web-style addresses stay in the WebView; for example, an https address matches the
            // http prefix and returns false.
            if (url.startsWith("http") || url.startsWith("https") || url.startsWith("ftp")) return false
            val uri = Uri.parse(url)
            val host = uri.host
            val scheme = uri.scheme
            // A URI is handed off only if it has both a scheme and a host; mailto:x has no host
            // and stays in the WebView.
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(scheme)) return false
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // The intent is launched only when some activity resolves it. A scheme with no
            // handler, or any thrown exception, falls through to false.
            if (isInstall(intent)) {
                startActivity(intent)
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    private fun isInstall(intent: Intent): Boolean {
        val packageManager = packageManager
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones startActivity can reach for an implicit intent.
        val resolveAllActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return resolveAllActivities.size > 0
    }

    override fun finishWhenCancelDialog(): Boolean {
        return false
    }

}
