package cn.kt.baselib.fragment

import android.support.v4.app.DialogFragment
import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.widget.ProgressDialog
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Base of the dialogs: hands its result to the listener the opener set ([which] tells the choice,
 * [T] the data), keeps a loading dialog and the requests bound to it.
 */
open class BaseDialogFragment<T> : DialogFragment(), RequestHelper {

    fun interface OnDialogListener<T> {
        fun onClick(which: Int, data: T?)
    }

    private var listener: OnDialogListener<T>? = null
    private val disposables = CompositeDisposable()
    private var progressDialog: ProgressDialog? = null

    /** The dialog's view; the support library's Fragment has no requireView. */
    fun requireView(): android.view.View = view ?: throw IllegalStateException("Fragment $this has no view")

    val dialogListener: OnDialogListener<T>?
        get() = listener

    fun setDialogListener(listener: OnDialogListener<T>?) {
        this.listener = listener
    }

    fun showPD(cancelable: Boolean = true) {
        val context = context ?: return
        val dialog = progressDialog ?: ProgressDialog(context).also { progressDialog = it }
        dialog.setMessage("加载中...")
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(false)
        if (!dialog.isShowing) dialog.show()
    }

    private fun dismissPD() {
        progressDialog?.let { if (it.isShowing) it.dismiss() }
    }

    override fun onBindHelper(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onRequestFinish() {
        dismissPD()
    }

    override fun errorToast(msg: String?) {
        val context = context ?: return
        if (!msg.isNullOrEmpty()) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        dismissPD()
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
