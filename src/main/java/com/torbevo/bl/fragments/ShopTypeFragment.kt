/*
 * Shows one page of a four-column grid of shop categories, with up to eight categories per page;
 * the page is chosen by the "type" argument. When first visible, it turns off the base layout's
 * swipe refresh, sets the tap handler and starts a two-step load. First the user's activity area
 * id is fetched for the current coordinates; its value then decides which icon each category gets
 * when the classification list arrives. Taps open the shop list for a category only if a user id
 * is stored in MMKV; otherwise the login screen opens. The base class's request() returns null and
 * load-more is off, so the list is filled only by these OkGo callbacks.
 */
package com.torbevo.bl.fragments

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView

import com.torbevo.bl.R
import com.torbevo.bl.adapters.ShopTypeGridAdapter
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.ShopType
import com.torbevo.bl.beans.discover.DiscoverClassificationBean
import com.torbevo.bl.beans.nearby.ActivityArea
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.fragments.base.RecyclerFragment
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.ShopListActivity
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV

import io.reactivex.Flowable

import okhttp3.ResponseBody

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class ShopTypeFragment : RecyclerFragment<ShopType>() {

    /**
     * The page index. The arguments must be set, as instance() does, or the !! throws on first
     * access.
     */
    private val type by lazy { arguments!!.getInt("type", 0) }

    @Suppress("unused")
    private val lat by lazy { arguments!!.getDouble("lat", 0.0) }

    @Suppress("unused")
    private val lon by lazy { arguments!!.getDouble("lon", 0.0) }

    /**
     * Wraps the base class's mDatas list, which is refilled in place by getClassificationApi.
     */
    private val mShopTypeAdapter by lazy { ShopTypeGridAdapter(mDatas!!) }

    companion object {
        /**
         * position becomes the page index "type", and d and d1 are stored as "lat" and "lon".
         */
        fun instance(position: Int, d: Double, d1: Double): ShopTypeFragment {
            val fragment = ShopTypeFragment()
            fragment.withArguments("type" to position, "lat" to d, "lon" to d1)
            return fragment
        }
    }

    override fun enableLoadMore(): Boolean = false

    /**
     * Four columns, so a full page of eight categories takes two rows.
     */
    override fun layoutManager(): RecyclerView.LayoutManager = GridLayoutManager(context, 4)

    override fun getAdapter(): ShopTypeGridAdapter = mShopTypeAdapter

    override fun onFirstVisibleToUser() {
        super.onFirstVisibleToUser()
        view!!.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isEnabled = false
        mShopTypeAdapter.setOnItemClickListener { _, _, position ->

            val userId: String? = MMKV.defaultMMKV().decodeString("userId")
            // A missing or empty "userId" in the default MMKV store opens LoginActivity with
            // request code 22. Otherwise ShopListActivity opens with the tapped ShopType.
            if (userId.isNullOrEmpty()) {
                startActivityForResult<LoginActivity>(22)
            } else {
                val type = mDatas!![position]
                requireActivity().startActivity<ShopListActivity>("shopType" to type)
            }
        }
        // The classification request is made only from this request's success callback, so the
        // grid stays empty until both calls succeed.
        getUserActivityAreaId()
    }

    private fun getUserActivityAreaId() {
        OkGo.post<ActivityArea>(HttpConstant.GET_UACTIVITY_AREAID)
            .tag(this)
            .params("latitude", MApplication.lat)
            .params("longitude", MApplication.lng)
            .execute(object : JsonCallback<ActivityArea>() {
                override fun onSuccess(response: Response<ActivityArea>) {
                    if (response.body().isSuccess) {
                        val area = response.body().data
                        // The area id is converted to Int and passed on, because the only thing
                        // the next step uses it for is checking whether it is greater than zero.
                        val areaId = area.areaId.toInt()
                        getClassificationApi(areaId)
                    }
                }
            })
    }

    private fun getClassificationApi(areaId: Int) {
        OkGo.post<DiscoverClassificationBean>(HttpConstant.DISCOVER_CLASSIFICATION)
            .tag(this)
            .params("type", 1)
            .execute(object : JsonCallback<DiscoverClassificationBean>() {
                override fun onSuccess(response: Response<DiscoverClassificationBean>) {
                    val body = response.body()
                    if (body.isSuccess) {
                        // Clearing first means a repeated success replaces the grid instead of
                        // appending to it.
                        mDatas?.clear()
                        val classify = ArrayList<ShopType>()
                        body.data.let {
                            // The page covers indexes from type*8 up to the smaller of (type+1)*8
                            // and the list size. With 20 items, page 1 covers 8..15 and page 2
                            // covers 16..19. A page starting past the end adds nothing.
                            val size = if ((type + 1) * 8 > it.size) it.size else (type + 1) * 8
                            for (index in type * 8 until (size)) {
                                val item = it[index]
                                // A positive area id selects activityIcon; otherwise the regular
                                // icon is used.
                                if (areaId > 0) {
                                    classify.add(
                                        ShopType(
                                            item.num,
                                            item.merchantName,
                                            item.activityIcon,
                                            item.isEarly
                                        )
                                    )
                                } else {
                                    classify.add(
                                        ShopType(
                                            item.num,
                                            item.merchantName,
                                            item.icon,
                                            item.isEarly
                                        )
                                    )
                                }

                            }
                            mDatas?.addAll(classify)
                            mShopTypeAdapter.notifyDataSetChanged()
                        }
                    }
                }
            })
    }

    /**
     * Returning null means the base class has no request of its own to run.
     */
    override fun request(): Flowable<ResponseBody>? = null

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels both tagged requests if they are still pending, so their callbacks do not update
        // the list after the view is destroyed.
        OkGo.getInstance().cancelTag(this)
    }
}
