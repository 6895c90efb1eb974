/*
 * Shows a bottom-anchored dialog for choosing a saved address. It has home and company rows above
 * a list of other addresses, all loaded from "user/userAddress/getAddress" for the user id stored
 * in MMKV. onViewCreated wires the clicks and then calls getData, which sorts each result by
 * addressType into homeAddress, companyAddress or mAddresses. A pick is passed to dialogListener
 * with an index (-1 home, -2 company, otherwise the list position), and the dialog then closes. If
 * home or company has no address yet, tapping its row opens AddressManageActivity with request
 * code 0, and onActivityResult reloads the data on return.
 */
package com.torbevo.bl.dialogs

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.support.v7.widget.LinearLayoutManager

import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.defaultScheduler

import com.torbevo.bl.R
import com.torbevo.bl.adapters.UsualAddressAdapter
import com.torbevo.bl.beans.Address
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.user.AddressManageActivity
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.dialog_usually_address.view.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor

class UsuallyAddressDialog: BaseDialogFragment<Address>() {
    private var companyAddress:Address?=null
    private var homeAddress:Address?=null
    /**
     * getData clears and refills this list in place, and it is handed to the adapter when the
     * adapter is created; the adapter's click positions index straight into it.
     */
    val mAddresses= arrayListOf<Address>()
    private val addressAdapter by lazy {
        UsualAddressAdapter(mAddresses)
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window only exists once the dialog is created, so its layout is set here: full
        // width, wrapped height, pinned to the bottom, and not cancelled by outside taps.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_usually_address,container,false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView()!!.mRecyclerView.setHasFixedSize(true)
        getView()!!.mRecyclerView.layoutManager=LinearLayoutManager(context)
        getView()!!.mRecyclerView.adapter=addressAdapter
        getView()!!.tvClose.setOnClickListener {
            dismissAllowingStateLoss()
        }
        getView()!!.rl_home.setOnClickListener {
            // A null homeAddress (before loading or when none is saved) or a blank locationAddress
            // counts as no home, so the user is sent to manage addresses instead.
            if(homeAddress?.locationAddress.isNullOrEmpty()){
                startActivityForResult(requireActivity().intentFor<AddressManageActivity>(),0)
            }else{
                // Negative codes keep the home and company picks apart from list positions, which
                // start at 0.
                dialogListener?.onClick(-1,homeAddress)
                dismissAllowingStateLoss()
            }
        }
        getView()!!.rl_company.setOnClickListener {
            if(companyAddress?.locationAddress.isNullOrEmpty()){
                startActivityForResult(requireActivity().intentFor<AddressManageActivity>(),0)
            }else{
                dialogListener?.onClick(-2,companyAddress)
                dismissAllowingStateLoss()
            }
        }
        addressAdapter.setOnItemClickListener { adapter, view, position ->
            dialogListener?.onClick(position,mAddresses[position])
            dismissAllowingStateLoss()
        }
        getData()
    }
    private fun getData() {
        // Only the first page of up to 20 addresses is requested.
        val params = mapOf(
            "userId" to MMKV.defaultMMKV().decodeString("userId"),
            "current" to "1",
            "size" to "20"
        )
        Api.get().post(
            "user/userAddress/getAddress", params
        ).defaultScheduler().subscribe(object : RespSubscriber<ArrayList<Address>>(this, null) {
            override fun showToast() = true

            override fun onSuccess(result: ArrayList<Address>?, msg: String) {
                mAddresses.clear()
                // addressType: 2 = other saved address, 1 = company, 0 = home
                result?.forEach {
                    // Entries with a null addressType or a value other than 0, 1 or 2 fall through
                    // every branch and are not shown.
                    if(it.addressType!=null&&it.addressType==2){
                       mAddresses.add(it)
                   }else  if(it.addressType!=null&&it.addressType==1){
                        companyAddress=it
                        // A null locationAddress sets null text. Otherwise only the part before
                        // the first comma is shown, so "12 Main St,Springfield" displays "12 Main
                        // St".
                        if (it?.locationAddress?.split(",").isNullOrEmpty()){
                            getView()!!.tv_company_address.text=it.locationAddress
                        }else{
                            getView()!!.tv_company_address.text= it?.locationAddress?.split(",")?.get(0)
                        }
                }else  if(it.addressType!=null&&it.addressType==0){
                        homeAddress=it
                        if (it?.locationAddress?.split(",").isNullOrEmpty()){
                            getView()!!.tv_home_address.text=it.locationAddress
                        }else{
                            getView()!!.tv_home_address.text= it?.locationAddress?.split(",")?.get(0)
                        }
                    }
                }
                addressAdapter.notifyDataSetChanged()
                // limit the list to the height of three items
                if(mAddresses.size>3){
                    // dip turns 102dp into pixels for the screen density, so on a 2x screen the
                    // list becomes 612px tall and scrolls the rest. With three or fewer items, the
                    // layout's own height is kept.
                    getView()!!.mRecyclerView.layoutParams.height=requireActivity().dip(102)*3
                    getView()!!.mRecyclerView.requestLayout()
                }
            }
            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both rows use request code 0. The reload runs whatever the resultCode is, so newly added
        // home or company addresses appear.
        if(requestCode==0){
            getData()
        }
    }
}
