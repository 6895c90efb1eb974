package cn.kt.baselib.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.widget.ProgressDialog
import com.gyf.immersionbar.ImmersionBar
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Base of the pages: inflates [contentViewId], tells the page when it is first shown and when it
 * is shown again (resumed, not hidden, user-visible), keeps a loading dialog and the requests bound
 * to it, which are disposed of when it is destroyed.
 */
abstract class BaseFragment : Fragment(), RequestHelper {

    private val disposables = CompositeDisposable()
    private var progressDialog: ProgressDialog? = null
    private var firstShown = false
    private var shown = false

    abstract fun contentViewId(): Int

    /** The page's view; the support library's Fragment has no requireView. */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    /** Once per created view, the first time the page is seen: set the view up and load. */
    open fun onFirstVisibleToUser() {}

    /** Each later time the page is seen again. */
    open fun onVisibleToUser() {}

    /** Whether the page styles the status bar (dark text) when it is seen. */
    open fun useImmersionBar(): Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(contentViewId(), container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        checkVisible()
    }

    override fun onResume() {
        super.onResume()
        checkVisible()
    }

    override fun onPause() {
        super.onPause()
        shown = false
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        checkVisible()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        checkVisible()
    }

    private fun checkVisible() {
        val visible = view != null && isResumed && userVisibleHint && !isHidden
        if (!visible) {
            shown = false
            return
        }
        if (shown) return
        shown = true
        if (useImmersionBar()) {
            activity?.let { ImmersionBar.with(it).statusBarDarkFont(true).keyboardEnable(true).init() }
        }
        if (!firstShown) {
            firstShown = true
            onFirstVisibleToUser()
        } else {
            onVisibleToUser()
        }
    }

    override fun onDestroyView() {
        dismissDialog()
        firstShown = false
        shown = false
        super.onDestroyView()
    }

    fun showDialog(msg: String? = "加载中...", cancelable: Boolean = true, showText: Boolean = true) {
        val context = context ?: return
        val dialog = progressDialog ?: ProgressDialog(context).also { progressDialog = it }
        dialog.setMessage(if (showText) msg ?: "加载中..." else null)
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(false)
        if (!dialog.isShowing) dialog.show()
    }

    fun dismissDialog() {
        progressDialog?.let { if (it.isShowing) it.dismiss() }
    }

    override fun onBindHelper(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onRequestFinish() {
        dismissDialog()
    }

    override fun errorToast(msg: String?) {
        val context = context ?: return
        if (!msg.isNullOrEmpty()) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
