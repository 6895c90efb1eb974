/*
 * Lets the user pick a service type from a four-column grid loaded from the server, and shows the
 * matching order-entry fragment in the shared fl_confirm container. init wires the grid's click
 * handler and then calls getServiceTypeApi. On success, that call builds one bean per entry, adds
 * a hidden fragment for each known id from 0 to 3 through addHidden, fills the adapter and shows
 * the first entry's fragment through changeFragment. fragmentStatus and the four nullable fragment
 * fields are shared by both paths. Leaving the screen, by the back icon or the system back key,
 * always goes through a confirm dialog.
 */
package com.torbevo.bl.ui.find

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.StaggeredGridLayoutManager
import cn.kt.baselib.widget.ProgressDialog
import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseBackActivity
import com.torbevo.bl.beans.find.FindFirstLevelBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.dialogs.ConfirmDialog
import com.torbevo.bl.ui.find.adapter.FindConfirmFirstLevelAdapter
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import kotlinx.android.synthetic.main.find_confirm_order_activity.*
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast
import org.json.JSONObject

class FindConfirmOrderActivity : BaseBackActivity() {
    override fun initLayout(): Int {
        return R.layout.find_confirm_order_activity
    }
    override fun initTitle(): String {
        return "确认发单"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The back icon shows the same confirm dialog as onBackPressed; only a listener type of 0
        // finishes the activity, and any other type keeps the screen open.
        iv_back.setOnClickListener {
            val dialog = ConfirmDialog()
            dialog.withArguments("msg" to "取消发单后信息将会被清除", "left" to "取消发单", "right" to "继续发单")
            dialog.setDialogListener { type, _ ->
                if (type==0) {
                    finish()
                }
            }
            dialog.show(supportFragmentManager,"cc")
        }
    }

    /**
     * super is never called, so the system back key cannot finish the activity directly; only
     * dialog type 0 does.
     */
    override fun onBackPressed() {
        val dialog = ConfirmDialog()
        dialog.withArguments("msg" to "取消发单后信息将会被清除", "left" to "取消发单", "right" to "继续发单")
        dialog.setDialogListener { type, _ ->
            if (type==0) {
                finish()
            }
        }
        dialog.show(supportFragmentManager,"cc")
    }

    // id of the service type whose fragment is currently shown, -1 if none
    private var fragmentStatus: Int = -1

    override fun initView() {
        rv_firstLevel.layoutManager = StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL)
        rv_firstLevel.adapter = firstLevelAdapter
    }

    override fun init() {
        firstLevelAdapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            // item is an adapter position. The loop checks exactly that position and unchecks
            // every other one, then switches by the bean's id rather than its position; for
            // example, position 2 holding id 3 shows bwqFragment.
            override fun click(item: Int) {
                for (i in 0 until firstLevelAdapter.itemCount) {
                    val item1 = firstLevelAdapter.getItem(i)
                    item1!!.checked = i == item
                }
                firstLevelAdapter.notifyDataSetChanged()
                this@FindConfirmOrderActivity.changeFragment(firstLevelAdapter.getItem(item)!!.id)
            }
        })
        getServiceTypeApi()
    }

    /**
     * status is a service-type id. fragmentStatus starts at -1, so the first call has nothing to
     * hide; re-selecting the shown id returns early without opening a transaction.
     */
    private fun changeFragment(status: Int) {
        if (fragmentStatus == status) return
        val beginTransaction = supportFragmentManager.beginTransaction()
        // Hides the fragment for the old id; -1 or an id outside 0 to 3 matches no branch.
        when (fragmentStatus) {
            0 -> {
                beginTransaction.hide(zbsFragment!!)
            }
            1 -> {
                beginTransaction.hide(bwsFragment!!)
            }
            2 -> {
                beginTransaction.hide(bwmFragment!!)
            }
            3 -> {
                beginTransaction.hide(bwqFragment!!)
            }
        }
        // Updated before the second when so that it names the id now being shown.
        fragmentStatus = status
        when (fragmentStatus) {
            0 -> {
                // Normally already set by getServiceTypeApi, which leads to the show branch; if it
                // is missing, the fragment is built with its no-argument constructor and added
                // without a tag.
                if (zbsFragment == null) {
                    zbsFragment = FindHelperFragment()
                    beginTransaction.add(R.id.fl_confirm, zbsFragment!!)
                } else {
                    beginTransaction.show(zbsFragment!!)
                }
            }
            1 -> {
                if (bwsFragment == null) {
                    bwsFragment = FindSendFragment()
                    beginTransaction.add(R.id.fl_confirm, bwsFragment!!)
                } else {
                    beginTransaction.show(bwsFragment!!)
                }
            }
            2 -> {
                if (bwmFragment == null) {
                    bwmFragment = FindBuyFragment()
                    beginTransaction.add(R.id.fl_confirm, bwmFragment!!)
                } else {
                    beginTransaction.show(bwmFragment!!)
                }
            }
            3 -> {
                if (bwqFragment == null) {
                    bwqFragment = FindFetchFragment()
                    beginTransaction.add(R.id.fl_confirm, bwqFragment!!)
                } else {
                    beginTransaction.show(bwqFragment!!)
                }
            }
        }
        // commitAllowingStateLoss still commits after the activity has saved its state, at the
        // price of the change possibly being lost on restore.
        beginTransaction.commitAllowingStateLoss()
    }

    /**
     * Starts with an empty list; getServiceTypeApi replaces it with setNewData.
     */
    private val firstLevelAdapter: FindConfirmFirstLevelAdapter by lazy {
        FindConfirmFirstLevelAdapter(mContext, arrayListOf())
    }

    private fun getServiceTypeApi() {
        showDialog()
        // Tagged with the activity so that onDestroy can cancel the request through cancelTag.
        OkGo.post<String>(HttpConstant.SERVICE_TYPE).tag(this)
                .params("type", 1)
                .execute(object : StringCallback() {
                    override fun onSuccess(response: Response<String>?) {
                        try {
                        val body = response!!.body()
                        val jsonObject = JSONObject(body)
                        val code = jsonObject.getInt("code")
                        // Any non-zero code builds nothing; the finally block still dismisses the
                        // progress dialog.
                        if (code == 0) {
                            val arrayList = arrayListOf<FindFirstLevelBean>()
                            val dataArray = jsonObject.getJSONArray("data")
                            // One transaction adds and hides the fragments for all entries
                            // together.
                            val ft = supportFragmentManager.beginTransaction()
                            // Despite its name, this holds the first entry's service id, not an
                            // index; it is -1 when data is empty, and then no fragment is shown.
                            val chooseIndex = if (dataArray.length() > 0) {
                                dataArray.getJSONObject(0).getJSONObject("serviceType").getInt("id")
                            } else {
                                -1
                            }
                            for (i in 0 until dataArray.length()) {
                                val item = dataArray.getJSONObject(i)

                                val bean = FindFirstLevelBean()
                                // The first entry starts checked, which matches the fragment that
                                // chooseIndex selects.
                                bean.checked = i == 0
                                bean.name = item.getJSONObject("serviceType").getString("serviceName")
                                bean.id = item.getJSONObject("serviceType").getInt("id")
                                arrayList.add(bean)

                                // Only ids 0 to 3 get a fragment. An entry with any other id still
                                // gets a grid cell, but selecting it only hides the current
                                // fragment.
                                when (bean.id) {
                                    0 -> {
                                        // getString throws if helperType is absent; the catch
                                        // below turns that into the parse-error toast.
                                        val helperType = item.getString("helperType")
                                        zbsFragment = addHidden(ft, "zbs") { FindHelperFragment.newInstance(helperType) }
                                    }
                                    1 -> {
                                        val helperType = item.getString("helperType")
                                        bwsFragment = addHidden(ft, "bws") { FindSendFragment.newInstance(helperType) }
                                    }

                                    2 -> {
                                        val helperType = item.getString("helperType")
                                        bwmFragment = addHidden(ft, "bwm") { FindBuyFragment.newInstance(helperType) }
                                    }

                                    3 -> {
                                        val helperType = item.getString("helperType")
                                        bwqFragment = addHidden(ft, "bwq") { FindFetchFragment.newInstance(helperType) }
                                    }
                                }
                            }
                            // Committed before changeFragment, so the add-and-hide transaction is
                            // queued ahead of the show transaction.
                            ft.commitAllowingStateLoss()

                            firstLevelAdapter.setNewData(arrayList)

                            // Example: if the first entry has id 2, then changeFragment(2) runs
                            // from -1, hides nothing, and shows the bwmFragment that was just
                            // added.
                            if (-1 != chooseIndex) changeFragment(chooseIndex)
                        }
                        } catch (e: Exception) {
                            // This is reached for a null response, malformed JSON or a missing
                            // key.
                            toast("数据解析出错！")
                        } finally {
                            // Runs on every onSuccess outcome, so the dialog opened by showDialog
                            // is always closed.
                            dismissDialog()
                        }
                    }

                    override fun onError(response: Response<String>?) {
                        super.onError(response)
                        dismissDialog()
                        toast("网络异常，请检查您的网络状态！")
                    }
                })
    }

    private var zbsFragment: FindHelperFragment? = null
    private var bwsFragment: FindSendFragment? = null
    private var bwmFragment: FindBuyFragment? = null
    private var bwqFragment: FindFetchFragment? = null

    /**
     * Reuses a fragment that the FragmentManager already holds under tag, such as one restored
     * after recreation; otherwise it creates one and adds it with that tag. Either way the
     * fragment is hidden in ft and then returned.
     */
    private fun <T : Fragment> addHidden(ft: FragmentTransaction, tag: String, create: () -> T): T {
        @Suppress("UNCHECKED_CAST")
        val fragment = supportFragmentManager.findFragmentByTag(tag) as? T ?: create().also { ft.add(R.id.fl_confirm, it, tag) }
        ft.hide(fragment)
        return fragment
    }

    private val dialog: ProgressDialog by lazy {
        ProgressDialog(this, R.style.Theme_ProgressDialog)
    }

    /**
     * Calling it while the dialog is already showing only updates the message and cancel flags;
     * the cancel listener is cleared only when canCancel is true.
     */
    fun showDialog(msg: String = "加载中...", canCancel: Boolean = true) {
        if (canCancel) {
            dialog.setOnCancelListener(null)
        }
        dialog.setCanceledOnTouchOutside(canCancel)
        dialog.setCancelable(canCancel)
        dialog.setMessage(msg)
        if (!dialog.isShowing) dialog.show()
    }

    fun dismissDialog() {
        if (dialog.isShowing) dialog.dismiss()
    }

    /**
     * The dialog is dismissed before super, and pending requests tagged with this activity are
     * then cancelled so that their callbacks do not run.
     */
    override fun onDestroy() {
        dismissDialog()
        super.onDestroy()
        OkGo.getInstance().cancelTag(this)
    }
}
