/*
 * Collects feedback text, a contact phone and up to five photos, then posts them to the feedback
 * endpoint. Photos live in mImages, which the grid adapter shows directly. A trailing entry of
 * type 1 acts as the add tile: tapping it opens SelectPhotoDialog, and onActivityResult inserts
 * each picked photo before it. On submit, every entry except the add tile is compressed and
 * uploaded on the io scheduler. The upload results are joined by commas and passed to feedBack
 * with the text and phone, and a success toast closes the screen.
 */
package com.torbevo.bl.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.Toast

import cn.kt.baselib.activity.SelectPhotoDialog
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.BitmapUtils
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.isValidPhone
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.beans.AddImage
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.utils.GlideUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonPrimitive
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.tencent.mmkv.MMKV

import io.reactivex.Flowable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_feedback.*

import okhttp3.ResponseBody

import org.jetbrains.anko.startActivityForResult

class FeedbackActivity : TitleActivity() {


    /**
     * Serves as mAdapter's backing list, so every change here must be followed by
     * notifyDataSetChanged.
     */
    private val mImages = ArrayList<AddImage>()
    private val mAdapter: AddImageAdapter by lazy {
        AddImageAdapter(mImages)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        title = getString(R.string.feedback)

        tv_right.text = "提交"
        // Checks run in order: empty content, then empty phone, then phone format. Only when all
        // three pass is addFeedBack called.
        tv_right.setOnClickListener {
            val content = etContent.text.toString().trim()

            if (content.isEmpty()) {
                Toast.makeText(this, "反馈内容不能为空 ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val phone = etPhone.text.toString().trim()
            if (phone.isEmpty()) {
                Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show()
            } else {
                if (!phone.isValidPhone()) {
                    Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show()
                } else {
                    addFeedBack(content, phone)
                }
            }
        }

        rvImages.setHasFixedSize(true)
        rvImages.layoutManager = GridLayoutManager(this, 5)
        rvImages.adapter = mAdapter

        // Child clicks arrive only because convert registers sdvImg and ivDelete, and position
        // indexes mImages directly.
        mAdapter.setOnItemChildClickListener { _, view, position ->
            val item = mImages[position]
            when (view.id) {
                R.id.sdvImg -> {
                    if (item.type == 1) {
                        startActivityForResult<SelectPhotoDialog>(0)
                    }
                }
                R.id.ivDelete -> {
                    mImages.remove(item)
                    mAdapter.notifyDataSetChanged()

                    // At five photos no add tile exists, so deleting one leaves a photo last and a
                    // fresh add tile is appended.
                    val last = mImages[mImages.size - 1]
                    if (last.type != 1) {
                        addImage()
                    }
                }
            }
        }

        // skipInitialValue and the 200 ms debounce mean the counter updates only after typing
        // pauses, not on every keystroke.
        etContent.afterTextChangeEvents()
            .skipInitialValue()
            .debounce(200, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe {
                // ASCII characters count as half a character
                var count = 0.0
                val content = it.editable ?: ""
                // Example: "ab" plus one Chinese character gives 0.5 + 0.5 + 1 = 2, showing 198. A
                // lone "a" gives 199.5, which toInt truncates to 199.
                content.forEach { c ->
                    count += if (c.toInt() < 128) 0.5 else 1.0
                }
                tv_count.text = getString(R.string.str_feed_back_count, (200 - count).toInt())
            }

        // Seeds the list with the add tile before the saved phone is prefilled.
        addImage()

        val kv = MMKV.defaultMMKV()
        val phone = kv.decodeString("userPhone")
        etPhone.setText(phone)
    }

    private fun addFeedBack(content: String, phone: String) {
        // The dialog is shown before either branch runs.
        showDialog()
        val pics = mImages.filter { it.type != 1 }
        if (pics.isNotEmpty()) {
            // Each photo is compressed from its filePath and uploaded, and toList waits for every
            // upload to finish before the results are joined.
            Flowable.fromIterable(pics)
                .ioScheduler()
                .flatMap {
                    log(this@FeedbackActivity, it.url)
                    Flowable.just(BitmapUtils.compressImageFile(it.filePath))
                }
                .flatMap {
                    Api.uploadFile(this@FeedbackActivity, it)
                }
                .toList().toFlowable()
                .flatMap {
                    // Two upload results x and y become "x,y", which is sent as picOne.
                    val joinString = it.joinToString(",") { s -> s }
                    Flowable.just(joinString)
                }
                .flatMap {
                    feedBack(content, phone, it)
                }
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonPrimitive>(this, null) {
                    override fun onSuccess(t: JsonPrimitive?, message: String?) {
                        Toast.makeText(this@FeedbackActivity, "反馈成功", Toast.LENGTH_SHORT).show()
                        finish()
                    }

                    override fun showToast(): Boolean = true
                })
        } else {
            // With no photos the post goes out directly, with no picOne field.
            feedBack(content, phone)
                .defaultScheduler()
                .subscribe(
                    object : RespSubscriber<JsonPrimitive>(this, null) {
                        override fun onSuccess(t: JsonPrimitive?, message: String?) {
                            Toast.makeText(this@FeedbackActivity, "反馈成功", Toast.LENGTH_SHORT).show()
                            finish()
                        }

                        override fun showToast(): Boolean = true
                    }
                )

        }
    }

    private fun feedBack(
        content: String,
        phone: String,
        pic: String = ""
    ): Flowable<ResponseBody> {
        // userId is read from the same default MMKV store that supplies the prefilled phone.
        val param = mutableMapOf<String, String>(
            "userId" to MMKV.defaultMMKV().decodeString("userId"),
            "contactWay" to phone,
            "feedbackContent" to content,
            "feedbackPersonType" to "0"
        )

        // With the default empty pic, picOne is left out of the request.
        if (pic.isNotEmpty()) {
            param["picOne"] = pic
        }

        return Api.get().post("user/tFeedbackRecord/add", param)
            .ioScheduler()
    }


    private fun addImage() {
        // The add tile uses id "0" and type 1. Type 1 hides its delete button and makes a tap open
        // the picker.
        val item = AddImage("0")

        item.url = "res:///2131623936"
        item.type = 1
        mImages.add(mImages.size, item)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Gives each picked photo its own id, counting from 1 so it differs from the add tile's "0".
     */
    private var nextId = 1
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            0 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val path = data.getStringExtra(SelectPhotoDialog.PATH) ?: ""

                    val item = AddImage(nextId.toString())
                    item.url = "file://$path"
                    item.filePath = path
                    // Inserting at size - 1 keeps the add tile last. Trace: four photos plus the
                    // tile make size 5. A fifth photo makes 6, so the tile is removed and the grid
                    // stays at five photos with no way to add more.
                    mImages.add(mImages.size - 1, item)
                    if (mImages.size > 5) {
                        mImages.removeAt(mImages.size - 1)
                    }

                    mAdapter.notifyDataSetChanged()
                    nextId++
                }
            }
        }
    }

    /**
     * Binds each AddImage to a grid cell and is handed mImages itself as its data.
     */
    private class AddImageAdapter(mData: ArrayList<AddImage>) :
        BaseQuickAdapter<AddImage, BaseViewHolder>(R.layout.item_grid_add_image, mData) {

        override fun convert(helper: BaseViewHolder, item: AddImage?) {
            val sdv = helper.getView<SimpleDraweeView>(R.id.sdvImg)
            GlideUtils.showImageView5(mContext, item?.url, sdv)

            val v = helper.getView<View>(R.id.ivDelete)
            // The delete control is hidden for the add tile and shown for photos.
            if (item?.type == 1) {

                v.invisible()
            } else {
                v.visible()
            }

            helper.addOnClickListener(R.id.sdvImg, R.id.ivDelete)
        }
    }


}
