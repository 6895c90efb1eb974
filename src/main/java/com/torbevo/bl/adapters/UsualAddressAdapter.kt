/*
 * Lists saved addresses, splitting the comma-joined location into a name line and an address line,
 * and showing contact info only when both name and phone are present.
 */
package com.torbevo.bl.adapters

import android.widget.TextView
import com.torbevo.bl.R
import com.torbevo.bl.beans.Address
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class UsualAddressAdapter(data: ArrayList<Address>) : BaseQuickAdapter<Address, BaseViewHolder>
(R.layout.item_list_usual_address, data) {

    override fun convert(helper: BaseViewHolder, item: Address?) {
        val tvName = helper.getView<TextView>(R.id.tvName)
        val tvAddress = helper.getView<TextView>(R.id.tvAddress)
        val tvAddressDetail = helper.getView<TextView>(R.id.tvAddressDetail)
        val tvContactInfo = helper.getView<TextView>(R.id.tvContactInfo)
        val location = item?.locationAddress?:""
        //split(",")  分割字符串 结果是字符串列表
        val list = location.split(",")
        tvName.text = list[0]
        if (list.size > 1) {
            tvAddress.text = list[1]
        }else{tvAddress.text=""}
        tvAddressDetail.text = item?.detailedAddress
        if (!item?.name.isNullOrEmpty() && !item?.telephoneNumber.isNullOrEmpty()) {
            tvContactInfo.text = "${item?.name} ${item?.telephoneNumber}"
        }else{
            tvContactInfo.text = ""
        }
    }

}
