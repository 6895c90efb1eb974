/*
 * Shows and edits the signed-in user's profile: avatar, nickname, gender and birthday. On create,
 * each row is wired to a picker dialog, and the user is fetched by the id stored in MMKV under
 * "userId". The fetched user fills the text views and is kept in mUser, which the nickname and
 * gender rows need before they open. Each edit posts only the changed fields to
 * user/updateUserInfo and, on success, patches the matching view. A new avatar goes through two
 * activity results, pick and then crop, before the file is uploaded and its returned value is sent
 * as headPic.
 */
package com.torbevo.bl.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import cn.kt.baselib.activity.CropImageActivity
import cn.kt.baselib.activity.SelectPhotoDialog
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.toTime
import com.torbevo.bl.R
import com.torbevo.bl.beans.User
import com.torbevo.bl.dialogs.EditNickDialog
import com.torbevo.bl.dialogs.SelectGenderDialog
import com.torbevo.bl.dialogs.SelectYMDDialog
import com.torbevo.bl.ext.saveUserInfo
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.utils.GlideUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonPrimitive
import com.tencent.mmkv.MMKV
import java.io.File
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class UserInfoActivity : TitleActivity() {

    /**
     * Null until getData succeeds, and only getData assigns it. Until then, taps on the nickname
     * and gender rows do nothing because of mUser?.run.
     */
    var mUser:User? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        findViewById<TextView>(R.id.tvHeadView)
            .setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(0)
        }
        findViewById<TextView>(R.id.tvNickView).setOnClickListener {

            mUser?.run {
               // Pre-fills the dialog with the current alias. Whatever the listener's second
               // argument is, its toString() is sent as the new alias.
               val dialog = EditNickDialog().withArguments("content" to this.alias)
                dialog.setDialogListener { dialog, which ->
                    updateInfo(name = which.toString())
                }
               dialog.show(supportFragmentManager,"editNick")
            }
        }
        findViewById<TextView>(R.id.tvGenderView).setOnClickListener {

            mUser?.run {
                val dialog = SelectGenderDialog().withArguments("sex" to this.gender)
                // the selected index is sent as the gender code
                dialog.setDialogListener { position, which ->
                    val i =  position.toString()
                    // For example, a position of 1 becomes "1", which updateInfo later displays as
                    // "女". Every other code displays as "男".
                    updateInfo(gender = i)
                }
                dialog.show(supportFragmentManager,"gender")
            }
        }
        findViewById<TextView>(R.id.tvBirthdayView).setOnClickListener {

                // Unlike the other rows, this dialog does not check mUser, so it opens even before
                // the profile has loaded.
                val dialog = SelectYMDDialog()
                dialog.setDialogListener { dialog, which ->
                    val i =  which.toString()
                    updateInfo(birthday = i)

                }
                dialog.show(supportFragmentManager,"time")

        }
        showDialog()
        getData()
    }

    private fun getData(){

        val userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get().post("user/getById", mapOf("userId" to userId))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<User>(this, null) {
                override fun onSuccess(body: User?, msg: String?) {
                    mUser = body
                    this@UserInfoActivity.saveUserInfo(body)

                    GlideUtils.showImageViewToCircle5(this@UserInfoActivity,body?.headPic,findViewById<SimpleDraweeView>(R.id.headView))
                    findViewById<TextView>(R.id.tvNickView1).text = body?.alias

                    // Server birthdays are parsed and shown as yyyy-MM-dd, while updateInfo shows
                    // the dialog's string exactly as it was picked.
                    val time = parserTime(body?.birthday)
                    findViewById<TextView>(R.id.tvBirthdayView1).text = time.toTime("yyyy-MM-dd")
                    // Only "1" shows "女". Null or any other value shows "男".
                    findViewById<TextView>(R.id.tvGenderView1).text = if(body?.gender == "1")"女" else "男"
                }

                override fun showToast(): Boolean = true

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * An empty string means "leave unchanged", so only non-empty arguments reach the map. For
     * example, updateInfo(gender = "0") sends just id and gender. Because of this rule, an empty
     * value can never be sent to the server.
     */
    private fun updateInfo(name:String = "",birthday:String = "",gender:String = ""){
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val  map = mutableMapOf<String, String>()
        map.put("id",userId)
        if(name.isNotEmpty()){
            map.put("alias",name)
        }
        if(birthday.isNotEmpty()){
            map.put("birthday",birthday)
        }
        if(gender.isNotEmpty()){
            map.put("gender",gender)
        }

        showDialog()
        Api.get().post("user/updateUserInfo", map)
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonPrimitive>(this, null) {
                // The captured arguments decide which views change, so only the fields that were
                // sent are refreshed. mUser and the saved user info are not touched here.
                override fun onSuccess(body: JsonPrimitive?, msg: String?) {
                    if(name.isNotEmpty()){
                        findViewById<TextView>(R.id.tvNickView1).text = name
                    }
                    if(birthday.isNotEmpty()){
                        findViewById<TextView>(R.id.tvBirthdayView1).text = birthday
                    }
                    if(gender.isNotEmpty()){
                        findViewById<TextView>(R.id.tvGenderView1).text = if(gender == "1")"女" else "男"
                    }
                }

                override fun showToast(): Boolean = true

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled photo pick or crop ends here without any upload.
        if(Activity.RESULT_OK != resultCode){
            return
        }
        // 0: photo picked, go to cropping; 1: cropped image ready to upload
        when(requestCode){
            0 -> if(data != null){
                // Sends the picked path as "uri", together with mode 1, to the crop screen under
                // request code 1, so the cropped result comes back to the branch below.
                this.startActivityForResult<CropImageActivity>(1,"uri" to data?.getStringExtra(SelectPhotoDialog.PATH),"mode" to 1)
            }
            1 -> if(data != null){
                // The cropped file path arrives under "data". The !! throws if that extra is
                // absent.
                val stringExtra = data.getStringExtra("data")!!
                uploadHead(stringExtra)
            }
        }
    }

    /**
     * Uploads the file on the IO scheduler, then flatMap chains the profile update with headPic
     * set to the upload's emitted value. The update therefore runs only after the upload emits,
     * and a failure at either step reaches onError. defaultScheduler then handles where the result
     * is delivered.
     */
    private fun uploadHead(path:String){
        showDialog()
        Log.e("------------1111",path)
        val userId = MMKV.defaultMMKV().decodeString("userId")
        Api.uploadFile(this,File(path))
            .ioScheduler()
            .flatMap {
                Api.get().post("user/updateUserInfo",mapOf("id" to userId,"headPic" to it))
                .ioScheduler()}
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonPrimitive>(this, null) {
                override fun onSuccess(body: JsonPrimitive?, msg: String?) {
                    findViewById<SimpleDraweeView>(R.id.headView).setImageURI("file://${path}")
                    Log.e("------------1111","file://${path}")
                }

                override fun showToast(): Boolean = true

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }
}
