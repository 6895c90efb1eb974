/*
 * Shows a shop's promotions screen. onCreate first fills the header and promotion rows from the
 * Shop1 in the "SHOP" intent extra. It then sends two OkGo requests keyed by the "shop_id" extra.
 * The BUSINESS_INFO response hands its Shop to refreshUI, which rewrites the reduction, return,
 * delivery-fee and coupon rows. The BUSINESS response only toggles the lottery line. Both
 * responses arrive after onCreate's first fill, so server data replaces intent data in the rows
 * refreshUI writes.
 */
package com.torbevo.bl.ui.shop

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.base.AppMode
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.Shop
import com.torbevo.bl.beans.Shop1
import com.torbevo.bl.beans.ShopInfoBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.utils.setIsvisible
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV

/**
 *Description : 店铺活动
 */
class ShopActivityActivity : BaseActivity() {
    /**
     * Null when the "SHOP" extra is missing or isn't a Shop1, so every read of it in onCreate goes
     * through a null check or a safe call.
     */
    private val mShop: Shop1? by lazy {
        intent.getParcelableExtra<Parcelable>("SHOP") as? Shop1
    }

    private val image by lazy {
        intent.getSerializableExtra("image") as String?
    }
    /**
     * Read from the default MMKV instance on first use, which is the getMerchantApi request.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }
    private val shop_id by lazy {
        intent.getStringExtra("shop_id")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_activity)
        immersionBar.statusBarColor(R.color.orange)
                .statusBarDarkFont(true).keyboardEnable(true).init()
        findViewById<ImageView>(R.id.mBackIv).setOnClickListener {
            finish()
        }

        //店铺图标
        Glide.with(this).load(image)
                .transform(MultiTransformation(CenterCrop(), RoundedCorners(resources.getDimensionPixelOffset(R.dimen.dp_4))))
                .into(findViewById<ImageView>(R.id.mShopIconIv))

        //店铺名称
        findViewById<TextView>(R.id.mShopNameTv).setText(mShop?.name)

        //配送时间
        findViewById<TextView>(R.id.mDeliveryTimeTv).setText("配送约${mShop?.yjsdsj}分钟")

        //减免
        val tvContent = findViewById<TextView>(R.id.discount_tv)
        AppMode.discountHintContent(tvContent, mShop?.fullReductionActivity)

        //满返活动
        if (null == mShop?.couponMap || mShop?.couponMap!!.isEmpty()) {
            findViewById<TextView>(R.id.mFullReturnListTv).visibility = View.GONE
        } else {
            val sbMFullReturnListTv = StringBuilder()
            mShop?.couponMap?.forEach {
                sbMFullReturnListTv.append("${it.remark}\n")
            }
            // Drops the trailing newline, so remarks "A" and "B" give "A\nB\n", which becomes
            // "A\nB".
            if (sbMFullReturnListTv.isNotEmpty()) {
                sbMFullReturnListTv.deleteCharAt(sbMFullReturnListTv.length - 1)
            }

            findViewById<TextView>(R.id.mFullReturnListTv).setText(sbMFullReturnListTv)

        }


        //免跑腿
        if (mShop == null) {
            findViewById<TextView>(R.id.mFreeRunTv).visibility = View.GONE
        } else {
            // Any price other than exactly 0.0, negative ones included, shows the reduction text.
            // Exactly 0.0 hides the row.
            if (mShop?.freeRunPirce != 0.0) {
                findViewById<TextView>(R.id.mFreeRunTv).setText("本店用户立减${mShop?.freeRunPirce}元跑腿费")

            } else {
                findViewById<TextView>(R.id.mFreeRunTv).visibility = View.GONE
            }
        }
        if (mShop != null) {
            findViewById<TextView>(R.id.discount_tvx).setText("平台新客享前三单减${mShop!!.newUserSub.subMoney.format()}元")
        }
        (findViewById<TextView>(R.id.discount_tvx).parent as View).setIsvisible(mShop != null && mShop!!.newUserSub.subMoney > 0)
        // Both requests start only after the intent-based fill, so their callbacks overwrite it.
        getShopDetail()
        getMerchantApi()
    }

    private fun getMerchantApi() {
        OkGo.post<ShopInfoBean>(HttpConstant.BUSINESS)
                .params("userId", userId)
                .params("merchantId", shop_id)
                .params("longitude", if (MApplication.nearbyLng < 0.1) MApplication.lng else MApplication.nearbyLng)
                .params("latitude", if (MApplication.nearbyLat < 0.1) MApplication.lat else MApplication.nearbyLat)
                .execute(object : JsonCallback<ShopInfoBean>() {
                    override fun onSuccess(response: Response<ShopInfoBean>) {
                        if (response.body().isSuccess) {
                            // Relies on data being non-null whenever isSuccess is true.
                            val data = response.body().data!!
                            // A fullOfDraw of 50 shows "满50.00抽奖1次". Anything below 0.1 hides the
                            // line.
                            if (data.fullOfDraw < 0.1) {
                                findViewById<TextView>(R.id.tv_cj).gone()
                            } else {
                                findViewById<TextView>(R.id.tv_cj).visible()
                                findViewById<TextView>(R.id.tv_cj).text = "满${data.fullOfDraw.format("#0.00")}抽奖1次"
                            }
                        }
                    }
                })
    }

    private fun refreshUI(shop: Shop) {
        // Keeps only the fullSubMap entries that contain "减" and joins them with commas. This
        // replaces the text that discountHintContent set in onCreate, and an empty result hides
        // the view.
        findViewById<TextView>(R.id.discount_tv).setText(shop.fullSubMap.filter{
            it ->it.indexOf("减")>=0
        }.joinToString(","))
        if (findViewById<TextView>(R.id.discount_tv).text.isNullOrEmpty()) {
            findViewById<TextView>(R.id.discount_tv).gone()
        } else {
            findViewById<TextView>(R.id.discount_tv).visible()
        }
        // Does the same for entries containing "返", replacing the remark list built in onCreate.
        findViewById<TextView>(R.id.mFullReturnListTv).setText(shop.fullSubMap.filter{
            it ->it.indexOf("返")>=0
        }.joinToString(","))
        if (findViewById<TextView>(R.id.mFullReturnListTv).text.isNullOrEmpty()) {
            findViewById<TextView>(R.id.mFullReturnListTv).gone()
        } else {
            findViewById<TextView>(R.id.mFullReturnListTv).visible()
        }
        // The saving is the old fee minus the current fee. Old 5.0 and current 3.0 gives 2.0,
        // shown as "本店用户立减2.0元跑腿费". A saving of 0 shows "免跑腿费". A negative saving hides the row.
        val a=shop.freeRunPirceOld-shop.freeRunPirce
        if (a==0.0){
            findViewById<TextView>(R.id.mFreeRunTv).setText( "免跑腿费")
        }else{
            findViewById<TextView>(R.id.mFreeRunTv).setText( "本店用户立减${a.format("#0.0#")}元跑腿费")
        }
        if (a < 0) {
            findViewById<TextView>(R.id.mFreeRunTv).gone()
        } else {
            findViewById<TextView>(R.id.mFreeRunTv).visible()
        }
        // Builds one "领X元优惠券" per coupon, comma-joined. An empty couponMap yields empty text,
        // which hides the view.
        findViewById<TextView>(R.id.mCouponTv).setText(shop.couponMap.map {
            "领${it.moneyOne.format()}元优惠券"
        }.joinToString(","))
        if (findViewById<TextView>(R.id.mCouponTv).text.isNullOrEmpty()) {
            findViewById<TextView>(R.id.mCouponTv).gone()
        } else {
            findViewById<TextView>(R.id.mCouponTv).visible()
        }


    }

    private fun getShopDetail() {
        // Tagged with the activity, so OkGo can cancel it by that tag. The getMerchantApi request
        // carries no tag.
        OkGo.post<ShopInfoBean>(HttpConstant.BUSINESS_INFO)
                .tag(this)
                .params("merchantId", shop_id)
                .params("latitude", MApplication.lat)
                .params("longitude", MApplication.lng)
                .execute(object : JsonCallback<ShopInfoBean>() {
                    override fun onSuccess(response: Response<ShopInfoBean>) {
                        if (response.body().isSuccess) {
                            // A successful response with null data leaves the onCreate values in
                            // place.
                            response.body().data?.apply {
                                this@ShopActivityActivity.refreshUI(this)
                            }
                        }
                    }
                })
    }
}
