/*
 * Shows the user's saved addresses, fetched from the server 20 at a time, and lets the user edit,
 * add, pick or delete them. Every handler works on the shared mAddresses list, which the adapter
 * displays directly, so each change ends with notifyDataSetChanged. The type flag switches between
 * normal browsing and a manage mode with multi-select deletion. When started with the "choose"
 * extra, tapping an address returns it to the caller. Add and edit screens are opened with request
 * code 0, and a successful result triggers a reload.
 */
package com.torbevo.bl.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.adapters.AddressAdapter
import com.torbevo.bl.beans.Address
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.google.gson.JsonPrimitive
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_address_manage.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult

class AddressManageActivity : TitleActivity() {

    /**
     * 0 is normal browsing. 1 is manage mode: the bottom bar with check-all and delete is shown,
     * the add button is hidden, and item taps are ignored.
     */
    private var type = 0

    val mAddresses = arrayListOf<Address>()

    private val addressAdapter by lazy { AddressAdapter(mAddresses) }

    /**
     * Read once from the default MMKV store and sent with every fetch.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    /**
     * Page index for the 20-item request. Page 1 replaces the list instead of appending to it.
     */
    var page = 1

    private val footerView by lazy { layoutInflater.inflate(R.layout.footer_address_manage, mRecyclerView, false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_manage)
        title = getString(R.string.address_manage)
        ViewCompat.setElevation(titleLayout, dip(5).toFloat())
        ViewCompat.setElevation(rlBottom, dip(5).toFloat())
        ViewCompat.setElevation(tvAdd, dip(5).toFloat())
        tv_right.text = "管理"
        tv_right.setOnClickListener {

            // Leaving manage mode unchecks every address, so the next time the user enters it
            // nothing is preselected.
            if (type == 0) {
                type = 1
                tv_right.text = "完成"
                rlBottom.visible()
                tvAdd.gone()
                addressAdapter.changeMode(1)
            } else {
                type = 0
                tv_right.text = "管理"
                rlBottom.gone()
                tvAdd.visible()
                mAddresses.forEach {
                    if (it.isChecked) {
                        it.isChecked = false
                    }
                }
                addressAdapter.changeMode(0)
            }
            addressAdapter.notifyDataSetChanged()
        }
        mSwipeRefreshLayout.setOnRefreshListener {
            page = 1
            getData()
        }
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = addressAdapter
        addressAdapter.setOnItemChildClickListener { _, view, position ->
            val address = mAddresses[position]
            // Only the tvCheck child toggles selection. The check-all button is then synced with
            // the new state.
            if (view?.id == R.id.tvCheck) {
                address.isChecked = !address.isChecked
                addressAdapter.notifyDataSetChanged()
                checkAllState()
            }
        }
        addressAdapter.setOnItemClickListener { _, _, position ->
            if (type == 1) {
                return@setOnItemClickListener
            }
            val address = mAddresses[position]
            // In choose mode the picked address is returned to the caller
            if (intent.getBooleanExtra("choose", false)) {
                val intent = Intent()
                intent.putExtra("data", address)
                setResult(Activity.RESULT_OK, intent)
                finish()
                return@setOnItemClickListener
            }

            // Opens the editor with type 1 and the tapped address. Request code 0 makes
            // onActivityResult reload on RESULT_OK.
            startActivityForResult<AddEditAddressActivity>(0, "type" to 1, "addressType" to address.addressType, "data" to address)
        }
        // Check-all flips its own selected state and copies it only to addresses whose addressType
        // is 2. All other addresses keep their current check.
        tvCheckAll.setOnClickListener { v ->
            v.isSelected = !v.isSelected
            mAddresses.forEach {
                if (it.addressType == 2) {
                    it.isChecked = v.isSelected
                }
            }
            addressAdapter.notifyDataSetChanged()
        }
        tvDelete.setOnClickListener {
            // Deletion needs at least one checked address. Otherwise a toast asks the user to
            // select one first.
            mAddresses.any { it.isChecked }.also {
                if (it) {
                    deleteAddress()
                } else {
                    Toast.makeText(this, "请先选中要删除的地址", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Adding sends only addressType 2 and no type extra, unlike the edit launch.
        tvAdd.setOnClickListener { startActivityForResult<AddEditAddressActivity>(0, "addressType" to 2) }
        showDialog()
        getData()
    }

    private fun getData() {
        Api.get().post("user/userAddress/getAddress", mapOf("userId" to userId, "current" to page.toString(), "size" to "20"))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<Address>>(this) {

                    override fun onSuccess(data: ArrayList<Address>?, msg: String?) {
                        val addresses = data
                        // Clearing on page 1 lets a pull-to-refresh or a post-edit reload replace
                        // stale entries. An empty page 1 leaves the list empty, while an empty
                        // later page ends load-more.
                        if (page == 1) {
                            mAddresses.clear()
                        }
                        if (addresses.isNullOrEmpty()) {
                            if (page > 1) {
                                addressAdapter.loadMoreEnd()
                            }
                        } else {
                            mAddresses.addAll(addresses)
                            if (page > 1) {
                                addressAdapter.loadMoreComplete()
                            }
                        }
                        checkAddressCount()
                        addressAdapter.notifyDataSetChanged()
                    }

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(errCode: Int, msg: String) {
                        super.onError(errCode, msg)
                    }
                })
    }

    private fun checkAllState() {
        // all() is true on an empty list, so check-all shows as selected when there are no
        // addresses.
        tvCheckAll.isSelected = mAddresses.all { it.isChecked }
    }

    internal fun checkAddressCount() {
        // For example, 12 addresses show the footer and disable add. Deleting one leaves 11, which
        // removes the footer and enables add again.
        if (mAddresses.size >= 12) {
            addressAdapter.setFooterView(footerView)
            tvAdd.isEnabled = false
        } else {
            addressAdapter.removeFooterView(footerView)
            tvAdd.isEnabled = true
        }
    }

    private fun deleteAddress() {
        showDialog()
        val list = mAddresses.filter { it.isChecked }
        // Checked ids are joined with commas, for example "3,7", and sent as one userAddressId
        // value.
        val id = list.joinToString(",") { it.id }
        Api.get().post("user/userAddress/delete", mapOf("userAddressId" to id))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonPrimitive>(this) {

                    override fun onSuccess(data: JsonPrimitive?, msg: String?) {
                        Toast.makeText(this@AddressManageActivity, "删除成功", Toast.LENGTH_SHORT).show()
                        // Removes the same snapshot of checked items taken before the request, and
                        // only after the server reports success.
                        mAddresses.removeAll(list)
                        checkAddressCount()
                        addressAdapter.notifyDataSetChanged()
                    }

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(errCode: Int, msg: String) {
                        super.onError(errCode, msg)
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 is used by both the add and edit launches, so either one refreshes the
        // list.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            getData()
        }
    }

    /**
     * Runs when a request finishes and stops the pull-to-refresh spinner.
     */
    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.isRefreshing = false
    }

}
