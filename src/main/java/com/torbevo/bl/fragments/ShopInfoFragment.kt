/*
 * Loads one merchant's details once the fragment is first shown, then fills the text views and two
 * horizontal image strips, one for shop photos and one for licence images. Each strip's adapter
 * reads a list that the fragment owns; the success callback clears and refills these lists in
 * place and then notifies the adapter. Tapping an image opens ImagePagerActivity with just that
 * image's URL. Requests carry this fragment as their tag, so onDestroyView can cancel any request
 * still pending.
 */
package com.torbevo.bl.fragments

import android.annotation.SuppressLint
import android.support.v7.widget.LinearLayoutManager

import cn.kt.baselib.activity.ImagePagerActivity
import cn.kt.baselib.fragment.BaseFragment

import com.torbevo.bl.R
import com.torbevo.bl.adapters.GridImageAdapter
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.ShopInfoBean
import com.torbevo.bl.constant.HttpConstant
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response

import kotlinx.android.synthetic.main.fragment_shop_info.*

import org.jetbrains.anko.startActivity

class ShopInfoFragment : BaseFragment() {

    /**
     * Reads the merchant id from the "id" argument. If the arguments or the key are missing, this
     * is an empty string, and that empty string is still sent as merchantId.
     */
    private val merchantId by lazy { arguments?.getString("id", "") ?: "" }

    /**
     * This list is handed to shopImageAdapter, so it must be changed in place (clear, then add)
     * and never replaced with a new list, or the adapter would stop seeing updates.
     */
    private val mShopImages = ArrayList<String>()
    private val shopImageAdapter by lazy { GridImageAdapter(mShopImages) }

    private val mLicenseImages = ArrayList<String>()
    private val shopLicenseImageAdapter by lazy { GridImageAdapter(mLicenseImages) }

    override fun onFirstVisibleToUser() {
        rvShopImages.setHasFixedSize(true)
        rvShopImages.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        rvShopImages.adapter = shopImageAdapter

        rvLicenseImages.setHasFixedSize(true)
        rvLicenseImages.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        rvLicenseImages.adapter = shopLicenseImageAdapter

        // The position is used as an index into mShopImages because the adapter shows that same
        // list. The pager gets a one-element list, so only the tapped image is shown.
        shopImageAdapter.setOnItemClickListener { _, _, position ->
            val url = mShopImages[position]
            val localImages = arrayListOf<String>()
            localImages.add(url)
            requireActivity().startActivity<ImagePagerActivity>(ImagePagerActivity.URLS to localImages)
        }
        shopLicenseImageAdapter.setOnItemClickListener { _, _, position ->
            val url = mLicenseImages[position]
            val localImages = arrayListOf<String>()
            localImages.add(url)
            requireActivity().startActivity<ImagePagerActivity>(ImagePagerActivity.URLS to localImages)
        }
        // The request is sent only after both adapters are attached, so the notifyDataSetChanged
        // calls in the callback reach lists that are already bound.
        getData()
    }

    @SuppressLint("SetTextI18n")
    private fun getData() {
        // If the nearby latitude or longitude is below 0.1, it counts as unset and the app-wide
        // coordinate is sent instead. For example, a nearbyLat of 0.0 sends MApplication.lat,
        // while 31.2 sends 31.2.
        OkGo.post<ShopInfoBean>(HttpConstant.BUSINESS_INFO)
                .tag(this)
                .params("merchantId", merchantId)
                .params(
                        "latitude",
                        if (MApplication.nearbyLat < 0.1) MApplication.lat.toString() else MApplication.nearbyLat.toString()
                )
                .params(
                        "longitude",
                        if (MApplication.nearbyLng < 0.1) MApplication.lng.toString() else MApplication.nearbyLng.toString()
                )
                .execute(object : JsonCallback<ShopInfoBean>() {
                    override fun onSuccess(response: Response<ShopInfoBean>) {
                        if (response.body().isSuccess) {
                            // If the fragment is detached when the response arrives, it returns
                            // before touching any view.
                            if (isDetached) return
                            val data = response.body().data

                            tvShopName.text = data?.name
                            tvCategory.text = data?.merchantName
                            tvShopTell.text = data?.phone
                            // Opening hours are shown as begin-end. For example, 09:00 and 21:00
                            // become "09:00-21:00".
                            tvDoBusiness.text = "${data?.beginTime}-${data?.endTime}"
                            tvShopAddress.text = "${data?.detailAddress}"
                            mShopImages.clear()
                            // The field is a comma-separated list of URLs, and empty pieces are
                            // skipped. For example, "a.jpg,,b.jpg," yields [a.jpg, b.jpg]. A null
                            // field leaves the list empty after the clear.
                            data?.merchantImgOne?.split(",")?.forEach {
                                if (it.isNotEmpty()) {
                                    mShopImages.add(it)
                                }
                            }

                            shopImageAdapter.notifyDataSetChanged()

                            mLicenseImages.clear()
                            data?.aptitudeImgOne?.split(",")?.forEach {
                                if (it.isNotEmpty()) {
                                    mLicenseImages.add(it)
                                }
                            }
                            shopLicenseImageAdapter.notifyDataSetChanged()
                        }
                    }
                })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels every OkGo request tagged with this fragment, so a late response does not reach
        // views that no longer exist.
        OkGo.getInstance().cancelTag(this)
    }

    override fun contentViewId(): Int = R.layout.fragment_shop_info
}
