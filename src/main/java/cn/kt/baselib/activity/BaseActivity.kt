package cn.kt.baselib.activity

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.widget.ProgressDialog
import com.gyf.immersionbar.ImmersionBar
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Base of the screens: a loading dialog, the status bar, and the requests bound to the screen,
 * which are disposed of when it is destroyed.
 */
open class BaseActivity : AppCompatActivity(), RequestHelper {

    private val disposables = CompositeDisposable()
    private val progressDialog: ProgressDialog by lazy { ProgressDialog(this) }

    @get:JvmName("immersionBar")
    val immersionBar: ImmersionBar by lazy { ImmersionBar.with(this) }

    fun getImmersionBar(): ImmersionBar = immersionBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activities.add(this)
        if (useImmersionBar()) {
            immersionBar.statusBarColor(android.R.color.white).statusBarDarkFont(true).keyboardEnable(true).init()
        }
    }

    /** Whether the screen styles the status bar (white, dark text) when created. */
    open fun useImmersionBar(): Boolean = true

    /** Whether cancelling the loading dialog (back key) also closes the screen. */
    open fun finishWhenCancelDialog(): Boolean = true

    fun showDialog(msg: String? = "加载中...", canCancel: Boolean = true) {
        progressDialog.setMessage(msg ?: "加载中...")
        progressDialog.setCancelable(canCancel)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setOnCancelListener {
            if (finishWhenCancelDialog()) finish()
        }
        if (!progressDialog.isShowing && !isFinishing) progressDialog.show()
    }

    fun dismissDialog() {
        if (progressDialog.isShowing) progressDialog.dismiss()
    }

    /** Finishes every screen that is open. */
    fun closeAll() {
        ArrayList(activities).forEach { it.finish() }
    }

    override fun onBindHelper(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onRequestFinish() {
        dismissDialog()
    }

    override fun errorToast(msg: String?) {
        if (!msg.isNullOrEmpty()) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        dismissDialog()
        disposables.clear()
        activities.remove(this)
        super.onDestroy()
    }

    companion object {
        private val activities = ArrayList<Activity>()
    }
}
