/*
 * Binds Address rows for a list that has two display modes. changeMode stores the mode and rebinds
 * every row. Each row is given a top margin based on its position, a type icon and label, and name
 * and address text split from locationAddress. It also gets a contact line. Taps on the check view
 * go to the adapter's child-click listener.
 */
package com.torbevo.bl.adapters

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.beans.Address
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import org.jetbrains.anko.dip

@SuppressLint("SetTextI18n")
class AddressAdapter(data: ArrayList<Address>) : BaseQuickAdapter<Address, BaseViewHolder>(R.layout.item_list_address, data) {
    /**
     * The value 1 turns on selection mode: the arrow is hidden and the check view can appear only
     * for addressType 2. Any other value shows the arrow.
     */
    private var mode=0

    override fun convert(helper: BaseViewHolder, item: Address?) {
        val rlRoot=helper.getView<RelativeLayout>(R.id.rlRoot)

        if (rlRoot.layoutParams is ViewGroup.MarginLayoutParams) {
            // The position is counted after any header views. For example, with one header,
            // layoutPosition 3 is data index 2 and gets 8dp, while index 3 and later get 1dp.
            when (helper.layoutPosition - headerLayoutCount) {
                0, 1, 2 -> {
                    (rlRoot.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                            rlRoot.context.dip(8)
                }
                else -> {
                    (rlRoot.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                            rlRoot.context.dip(1f)
                }

            }
        }

        val checkView=helper.getView<View>(R.id.tvCheck)
        val arrowView=helper.getView<View>(R.id.tvArrow)
        checkView.isSelected=item?.isChecked?:false

        // The check view is hidden first so that a reused row does not keep it from an earlier
        // item. Selection mode then shows it again where needed.
        gone(checkView)

        val addressType=item?.addressType

        if (mode==1){
            if (addressType==2){
                visible(checkView)
            }
            gone(arrowView)
        }else{
            visible(arrowView)
        }

        val ivType=helper.getView<ImageView>(R.id.ivType)

        // Type 0 gets the home icon and type 1 the company icon. Null and every other type hide
        // the icon.
        when(addressType){
            0->{
                visible(ivType)
                ivType.setBackgroundResource(R.mipmap.address_home)
            }
            1->{
                visible(ivType)
                ivType.setBackgroundResource(R.mipmap.address_company)
            }
            else->{
                gone(ivType)
            }
        }

        val tvName=helper.getView<TextView>(R.id.tvName)
        val tvAddress=helper.getView<TextView>(R.id.tvAddress)
        val tvAddressDetail=helper.getView<TextView>(R.id.tvAddressDetail)
        val tvContactInfo=helper.getView<TextView>(R.id.tvContactInfo)

        // A null address becomes "", and splitting it gives [""], so lArr[0] always exists. For
        // example, "A,B" gives ["A","B"], and any segments after the second are ignored.
        val lArr=(item?.locationAddress?:"").split(",")

        when(addressType){
            0->{
                tvName.text="家"
                // The hint appears only when the text set on the next line is empty.
                tvAddress.hint="请设置家地址"
                tvAddress.text=lArr[0]
                if (lArr.size>1)
                tvAddressDetail.text=lArr[1]
                else
                tvAddressDetail.text=item?.detailedAddress
            }
            1->{
                tvName.text="公司"
                tvAddress.hint="请设置公司地址"
                tvAddress.text=lArr[0]
                if (lArr.size>1)
                tvAddressDetail.text=lArr[1]
                else
                tvAddressDetail.text=item?.detailedAddress
            }
            else->{
                // For other types, the first segment is used as the row's name and the second as
                // its address. With no comma, the address is blank.
                tvName.text=lArr[0]
                if (lArr.size>1)
                tvAddress.text=lArr[1]
                else
                tvAddress.text=""
                tvAddressDetail.text=item?.detailedAddress
            }
        }

        // The contact line is filled only when both the name and the phone number are non-empty.
        // Otherwise it is cleared.
        if (!item?.name.isNullOrEmpty()&&!item?.telephoneNumber.isNullOrEmpty()){
            tvContactInfo.text="${item?.name} ${item?.telephoneNumber}"
        }else{
            tvContactInfo.text=""
        }

        helper.addOnClickListener(R.id.tvCheck)
    }

    fun changeMode(mode:Int){
        this.mode=mode
        notifyDataSetChanged()
    }
}
