/*
 * Collects a star rating and text review for a helper and, when the order type is 4, also for a
 * merchant, plus up to three photos, then posts everything as one form. Star taps set the two
 * scores and redraw the icons. Photo taps record which slot was chosen and open the picker. The
 * picker result is uploaded, and the returned URL fills that slot and reveals the next one. Submit
 * reads both text fields and posts through OkGo, tagged with this activity so that onDestroy can
 * cancel it.
 */
package com.torbevo.bl.ui.mine

import android.app.Activity
import android.content.Intent
import android.view.View

import cn.kt.baselib.activity.SelectPhotoDialog
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.visible
import cn.kt.baselib.widget.ProgressDialog

import com.torbevo.bl.R
import com.torbevo.bl.base.BaseBackActivity
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.BaseBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.net.Api
import com.torbevo.bl.utils.ImgLoadUtil
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV

import io.reactivex.disposables.Disposable

import java.io.File

import kotlinx.android.synthetic.main.mine_evaluate_activity.*

import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

/**
 * 我的-我的评论-立即评论
 */
class MineEvaluateActivity : BaseBackActivity(), View.OnClickListener, RequestHelper {
    /**
     * Read from the default MMKV store and sent as the "userId" form field.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * Photo slot index from 0 to 2, set just before the picker opens; it is read only when the
     * upload succeeds, to choose which URL field and ImageView get the result.
     */
    private var chooseImgPos = 0
    private val helperId by lazy { intent.getStringExtra("helperId") }
    /**商铺传过来的*/
    private val businessId by lazy { intent.getStringExtra("BUSINESS_ID") }
    /**
     * The name and image are shown in the merchant header only when orderType is 4.
     */
    private val businessName by lazy { intent.getStringExtra("BUSINESS_NAME") }
    private val businessImg by lazy { intent.getStringExtra("BUSINESS_IMG") }
    /**订单类型，4商铺订单*/
    private val orderType by lazy { intent.getIntExtra("ORDER_TYPE",0) }
    /**orderRecordId*/
    private val id by lazy { intent.getStringExtra("id")  }
    /**店铺评级*/
    private var dpPjScore = 5
    /**本人评级*/
    private var bsPjScore = 5
    /**评价照片1*/
    private var imgUrl1 = ""
    /**评价照片2*/
    private var imgUrl2 = ""
    /**评价照片3*/
    private var imgUrl3 = ""
    /**本人评价内容*/
    private var bsWord = ""
    /**店铺评价内容*/
    private var dpWord = ""

    override fun initTitle(): String = "立即评价"

    override fun errorToast(msg: String?) {

    }

    override fun onBindHelper(disposable: Disposable) {

    }

    override fun onRequestFinish() {

    }

    override fun initLayout(): Int = R.layout.mine_evaluate_activity

    /**
     * Routes all thirteen tappable views to onClick, which dispatches on the view id.
     */
    override fun initView() {
        iv_bsStar1.setOnClickListener(this)
        iv_bsStar2.setOnClickListener(this)
        iv_bsStar3.setOnClickListener(this)
        iv_bsStar4.setOnClickListener(this)
        iv_bsStar5.setOnClickListener(this)

        iv_dpStar1.setOnClickListener(this)
        iv_dpStar2.setOnClickListener(this)
        iv_dpStar3.setOnClickListener(this)
        iv_dpStar4.setOnClickListener(this)
        iv_dpStar5.setOnClickListener(this)

        tv_submit.setOnClickListener(this)

        iv_photo1.setOnClickListener(this)
        iv_photo2.setOnClickListener(this)
        iv_photo3.setOnClickListener(this)
    }

    /**
     * Order type 4 shows the merchant block; any other value hides it, but addEvaluateApi still
     * sends the merchant fields, with dpPjScore defaulting to 5.
     */
    override fun init() {

        if (4 == orderType){
            ll_business.visible()
            tv_dp.text = businessName
            ImgLoadUtil.getInstance().display(mContext, iv_dp, businessImg)
        }else{
            ll_business.gone()
        }
    }

    override fun onClick(v: View?) {
        // Any id not listed falls through and is ignored.
        when (v!!.id) {
            R.id.tv_submit -> { submit() }
            R.id.iv_bsStar1 -> { changeBsStar(1) }
            R.id.iv_bsStar2 -> { changeBsStar(2) }
            R.id.iv_bsStar3 -> { changeBsStar(3) }
            R.id.iv_bsStar4 -> { changeBsStar(4) }
            R.id.iv_bsStar5 -> { changeBsStar(5) }
            R.id.iv_dpStar1 -> { changeDpStar(1) }
            R.id.iv_dpStar2 -> { changeDpStar(2) }
            R.id.iv_dpStar3 -> { changeDpStar(3) }
            R.id.iv_dpStar4 -> { changeDpStar(4) }
            R.id.iv_dpStar5 -> { changeDpStar(5) }
            // Request code 0 is the only code that onActivityResult accepts.
            R.id.iv_photo1 -> { chooseImgPos = 0; startActivityForResult<SelectPhotoDialog>(0) }
            R.id.iv_photo2 -> { chooseImgPos = 1; startActivityForResult<SelectPhotoDialog>(0) }
            R.id.iv_photo3 -> { chooseImgPos = 2; startActivityForResult<SelectPhotoDialog>(0) }
        }
    }

    /**
     * Stars 1 to star are lit and the rest are cleared; for example, star = 3 lights stars 1, 2
     * and 3 and clears 4 and 5.
     */
    private fun changeBsStar(star: Int) {
        bsPjScore = star
        if (bsPjScore > 0) iv_bsStar1.setImageResource(R.mipmap.mine_star_on) else iv_bsStar1.setImageResource(R.mipmap.mine_star_un)
        if (1 < bsPjScore) iv_bsStar2.setImageResource(R.mipmap.mine_star_on) else iv_bsStar2.setImageResource(R.mipmap.mine_star_un)
        if (2 < bsPjScore) iv_bsStar3.setImageResource(R.mipmap.mine_star_on) else iv_bsStar3.setImageResource(R.mipmap.mine_star_un)
        if (3 < bsPjScore) iv_bsStar4.setImageResource(R.mipmap.mine_star_on) else iv_bsStar4.setImageResource(R.mipmap.mine_star_un)
        if (4 < bsPjScore) iv_bsStar5.setImageResource(R.mipmap.mine_star_on) else iv_bsStar5.setImageResource(R.mipmap.mine_star_un)
    }

    /**
     * Uses the same lighting rule as changeBsStar, applied to the merchant row and dpPjScore.
     */
    private fun changeDpStar(star: Int) {
        dpPjScore = star
        if (dpPjScore > 0) iv_dpStar1.setImageResource(R.mipmap.mine_star_on) else iv_dpStar1.setImageResource(R.mipmap.mine_star_un)
        if (1 < dpPjScore) iv_dpStar2.setImageResource(R.mipmap.mine_star_on) else iv_dpStar2.setImageResource(R.mipmap.mine_star_un)
        if (2 < dpPjScore) iv_dpStar3.setImageResource(R.mipmap.mine_star_on) else iv_dpStar3.setImageResource(R.mipmap.mine_star_un)
        if (3 < dpPjScore) iv_dpStar4.setImageResource(R.mipmap.mine_star_on) else iv_dpStar4.setImageResource(R.mipmap.mine_star_un)
        if (4 < dpPjScore) iv_dpStar5.setImageResource(R.mipmap.mine_star_on) else iv_dpStar5.setImageResource(R.mipmap.mine_star_un)
    }

    /**
     * Performs no validation, so blank reviews are sent as empty strings.
     */
    private fun submit(){
        bsWord = et_bsPj.text.toString().trim()
        dpWord = et_dpPj.text.toString().trim()

        if (4 == orderType){
            dpWord = et_dpPj.text.toString().trim()
        }

        addEvaluateApi()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Ignores cancelled picks, other request codes and a missing Intent.
        if (resultCode != Activity.RESULT_OK || requestCode != 0 || data == null) return

        // The picker returns the local file path under SelectPhotoDialog.PATH.
        val stringExtra = data.getStringExtra(SelectPhotoDialog.PATH)
        uploadImgApi(stringExtra)
    }

    private fun uploadImgApi(path: String) {
        // The loading dialog stays up until the upload's success callback dismisses it.
        showDialog()
        Api.uploadFile(this, File(path)).subscribe({
            log(this, it)
            when (chooseImgPos) {
                // The uploaded URL is stored for submission and also loaded into the tapped slot.
                0 -> { imgUrl1 = it; ImgLoadUtil.getInstance().display(mContext, iv_photo1, it) }
                1 -> { imgUrl2 = it; ImgLoadUtil.getInstance().display(mContext, iv_photo2, it) }
                2 -> { imgUrl3 = it; ImgLoadUtil.getInstance().display(mContext, iv_photo3, it) }
            }
            //最多3张照片
            if (imgUrl1.isNotEmpty()) iv_photo2.visible()
            // Slots are revealed in sequence: a first photo makes slot 2 visible, and a second
            // makes slot 3 visible.
            if (imgUrl2.isNotEmpty()) iv_photo3.visible()
            dismissDialog()
        }, { it.printStackTrace() })
    }

    /**
     * Created on first use and shared by showDialog and dismissDialog.
     */
    private val dialog by lazy { ProgressDialog(this, R.style.Theme_ProgressDialog) }

    /**
     * 显示加载框
     *
     * @param canCancel :是否可取消
     */
    fun showDialog(msg: String = "加载中...", canCancel: Boolean = true) {
        // A cancelable dialog has its cancel listener cleared, so cancelling it only closes it.
        if (canCancel) {
            dialog.setOnCancelListener(null)
        }
        dialog.setCanceledOnTouchOutside(canCancel)
        dialog.setCancelable(canCancel)
        dialog.setMessage(msg)
        // Shows the dialog only if it is not already visible, so repeated calls just update the
        // message and flags.
        if (!dialog.isShowing) dialog.show()
    }

    /**
     * 隐藏加载框
     */
    fun dismissDialog() {
        // Safe to call when the dialog is not showing.
        if (dialog.isShowing) dialog.dismiss()
    }

    /**
     * Dismisses the dialog before the window is torn down, then cancels pending OkGo requests
     * tagged with this activity, such as the submit post.
     */
    override fun onDestroy() {
        dismissDialog()
        super.onDestroy()
        OkGo.getInstance().cancelTag (this)
    }

    /**
     * 提交评价
     */
    private fun addEvaluateApi(){

        // Joins the non-empty photo URLs with commas. For example, url1 = "a", url2 = "" and url3
        // = "c" build ",a,c", and the substring(1) step strips the leading comma to give "a,c".
        // With no photos the result stays "".
        val imgList: ArrayList<String> = ArrayList()
        if (imgUrl1.isNotEmpty()) imgList.add(imgUrl1)
        if (imgUrl2.isNotEmpty()) imgList.add(imgUrl2)
        if (imgUrl3.isNotEmpty()) imgList.add(imgUrl3)
        var images = ""
        if (imgList.size > 0){
            imgList.forEach {
                images += ",$it"
            }
        }
        if (images.isNotEmpty()) images = images.substring(1);

        // The form carries both ratings, both texts, the joined image list and the ids taken from
        // the intent and MMKV.
        OkGo.post<BaseBean>(HttpConstant.EVALUATE_ADD).tag(this)
                .params("userId", userId)
                .params("orderRecordId", id)
                .params("merchantScore", dpPjScore)
                .params("merchantId", businessId)
                .params("merchantComtent", dpWord)
                .params("images", images)
                .params("helperId", helperId)
                .params("helperScore", bsPjScore)
                .params("helperComtent", bsWord)
                .execute(object : JsonCallback<BaseBean>() {
                    override fun onSuccess(response: Response<BaseBean>) {
                        val body = response.body()
                        // Only on a successful body does it return RESULT_OK to the caller and
                        // close the screen.
                        if (body.isSuccess) {
                            toast("评价成功")
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                })

    }

}
