/*
 * An Android screen for entering an address (map location, detail text, contact name and phone) in
 * one of three modes set by the "type" extra: 1 edits an existing address, 2 returns the filled
 * address to the caller, and any other value adds a new one. The location comes from
 * ChooseAddressActivity's result, from coordinates cached on MApplication, or from a single
 * location fix requested through the application. A contact picker can fill the name and phone
 * instead. The fields, the chosen coordinates and checkState together keep the save button in
 * step, and saving either posts to the add or update endpoint or hands an Address back with the
 * result.
 */
package com.torbevo.bl.ui.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.isValidPhone
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.services.core.PoiItem
import com.torbevo.bl.R
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.beans.Address
import com.torbevo.bl.ext.formatPhoneNum
import com.torbevo.bl.ext.getPhoneContacts
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.google.gson.JsonPrimitive
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mmkv.MMKV
import java.util.concurrent.TimeUnit

/**
 * Implements AMapLocationListener so it can register itself with MApplication and receive one
 * location callback when no cached location exists.
 */
class AddEditAddressActivity:TitleActivity(),AMapLocationListener{
    /**
     * Defaults to 0 when absent, which selects add mode; the same value picks the title, the save
     * branch and how the screen is first filled.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * A coordinate of exactly 0.0 means no location has been chosen, and both checkState and save
     * treat either coordinate being 0.0 as missing.
     */
    private var lat = 0.0
    private var lng = 0.0
    /**
     * address and poiName are always joined as "poiName,address" when sent or returned as
     * locationAddress, and initAddress splits them back.
     */
    private var address = ""
    private var poiName = ""
    /**
     * Defaults to 2; add sends it unchanged, while editAddress limits it to at most "2".
     */
    private val addressType by lazy { intent.getIntExtra("addressType", 2) }
    /**
     * Set only by initAddress; in edit mode its id identifies the record to update.
     */
    private var mAddress:Address? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_address)
        setTitle(if (type == 1) "编辑地址" else if (type == 2)"选择地址" else "新增地址")
        findViewById<RelativeLayout>(R.id.rlAddress).setOnClickListener {
            // Request code 1 is read in onActivityResult as a PoiItem under the "data" extra.
            startActivityForResult(Intent(this, ChooseAddressActivity::class.java), 1)
        }
        // Each edit field re-runs checkState 200 ms after the last change; skipInitialValue avoids
        // a call at subscription time.
        bind(findViewById<EditText>(R.id.etAddressDetail).afterTextChangeEvents().skipInitialValue()
            .debounce(200, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe { checkState() },this)
        bind(findViewById<EditText>(R.id.etUserName).afterTextChangeEvents().skipInitialValue()
            .debounce(200, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe { checkState() },this)
        bind(findViewById<EditText>(R.id.etUserPhone).afterTextChangeEvents().skipInitialValue()
            .debounce(200, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe { checkState() },this)
        findViewById<TextView>(R.id.tvChooseContact).setOnClickListener {
            // The picker is launched only after READ_CONTACTS is granted; a denial shows a toast
            // and nothing else.
            RxPermissions(this).request(Manifest.permission.READ_CONTACTS)
                .defaultScheduler()
                .subscribe {
                    if (it){
                        // Any exception thrown while starting the picker is caught and ignored, so
                        // the tap then has no visible effect.
                        try {
                            // result handled in onActivityResult with request code 33
                            val intentPick = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                            startActivityForResult(intentPick, 33)
                        } catch (e: Exception) {
                        }
                    }else{
                        Toast.makeText(this,"请先授权打开通讯录",Toast.LENGTH_SHORT).show()
                    }
                }
        }
        findViewById<TextView>(R.id.tvSave).setOnClickListener {
            // Save repeats the checks in a fixed order (coordinates, detail, then phone empty and
            // phone format) so the user sees the first problem with its own message.
            if (lat==0.0||lng==0.0){
                Toast.makeText(this,"请选择正确的地址信息",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val detailAddress = findViewById<EditText>(R.id.etAddressDetail).text.toString().trim()
            if (detailAddress.isEmpty()){
                Toast.makeText(this,"请输入详细地址信息",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The name is not checked here; checkState already requires it to be non-empty before
            // the button is enabled.
            val name = findViewById<EditText>(R.id.etUserName).text.toString().trim()
            val phone = findViewById<EditText>(R.id.etUserPhone).text.toString().trim()
            if (phone.isEmpty()){
                Toast.makeText(this,"手机号不能为空",Toast.LENGTH_SHORT).show()
            }else if (!phone.isValidPhone()){
                Toast.makeText(this,"手机号格式不正确",Toast.LENGTH_SHORT).show()
            }else if (type==1){
                editAddress(detailAddress,name, phone)
            }else if (type==2){
                // selection mode: hand the address back to the caller instead of saving it
                val intent = Intent()
                val addressBean = Address()
                addressBean.latitude = lat
                addressBean.longitude = lng
                // Uses the same "poiName,address" form as the network calls so a caller can pass
                // this Address back in and have initAddress split it.
                addressBean.locationAddress = "$poiName,$address"
                addressBean.detailedAddress = detailAddress
                addressBean.name = name
                addressBean.telephoneNumber = phone
                intent.putExtra("data",addressBean)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }else{
                addAddress(detailAddress,name, phone)
            }
        }
        // An edit without a "data" extra takes this branch and does nothing more, so it neither
        // uses the cached location nor starts a location request.
        if (type == 1) {
            if (intent.hasExtra("data")) {
                initAddress()
            }
        }else if (type == 2 && intent.hasExtra("data")){
            initAddress()
        } else if (MApplication.lat != 0.0 && MApplication.lng != 0.0) {
            poiName = MApplication.poiName
            findViewById<TextView>(R.id.tvName).text = poiName
            address = MApplication.address
            findViewById<TextView>(R.id.tvAddress).text = address
            lat = MApplication.lat
            lng = MApplication.lng
            checkState()
        } else {
            val appCxt = application
            if (appCxt is MApplication) {
                appCxt.addLocationListener(this)
                appCxt.startLocation()
            }
        }
    }
    private fun initAddress() {
        // Both callers check hasExtra("data") first, so this is reached only when the extra
        // exists.
        mAddress = intent.getSerializableExtra("data") as Address
        // locationAddress is stored as "poiName,address"
        val addressTitle = mAddress?.locationAddress?:""
        if (addressTitle.isNotEmpty()) {
            // Splits on every comma and keeps the first two parts, e.g. "Park,No. 5 Road" gives
            // poiName "Park" and address "No. 5 Road"; "A,B,C" keeps "A" and "B".
            val addressList = addressTitle.split(",")
            poiName = addressList[0]
            if (addressList.size > 1) {
                address = addressList[1]
            }
        }
        findViewById<TextView>(R.id.tvName).text = poiName
        findViewById<TextView>(R.id.tvAddress).text = address
        lat = mAddress?.latitude?:0.0
        lng = mAddress?.longitude?:0.0
        findViewById<EditText>(R.id.etAddressDetail).setText(mAddress?.detailedAddress?:"")
        findViewById<EditText>(R.id.etUserName).setText(mAddress?.name?:"")
        findViewById<EditText>(R.id.etUserPhone).setText(mAddress?.telephoneNumber?:"")
        // Called directly so the button state is right at once, without waiting for the debounced
        // text watchers.
        checkState()
    }
    private fun checkState(){
        findViewById<TextView>(R.id.tvSave).let {
            // Enabled only when all three fields are non-empty and both coordinates are non-zero;
            // the text is not trimmed here, so whitespace counts as filled, while save trims and
            // rejects a blank detail.
            it.isEnabled = findViewById<EditText>(R.id.etUserPhone).text.isNullOrEmpty().not()&&findViewById<EditText>(R.id.etUserName).text.isNullOrEmpty().not()
                &&findViewById<EditText>(R.id.etAddressDetail).text.isNullOrEmpty().not()&&lat!=0.0&&lng!=0.0
        }
    }
    private fun addAddress(detailAddress: String,name: String,phone:String){
        // On success the screen shows a toast, sets RESULT_OK with no data and finishes, so the
        // caller learns only that a change happened.
        showDialog()
        Api.get().post("user/userAddress/add", mapOf("userId" to userId, "detailedAddress" to detailAddress,"locationAddress" to "$poiName,$address", "name" to name, "telephoneNumber" to phone
            , "latitude" to lat.toString(),"longitude" to lng.toString(),"addressType" to addressType.toString()))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonPrimitive>(this, null) {

                override fun onSuccess(t: JsonPrimitive, msg: String?) {
                    Toast.makeText(this@AddEditAddressActivity,"添加成功",Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun showToast() = true
            })
    }
    private fun editAddress(detailAddress: String,name: String,phone:String){
        showDialog()
        // Values above 2 are sent as "2", e.g. addressType 3 gives "2" while 1 stays "1".
        val type = if (addressType>2) "2" else addressType.toString()
        // Without a loaded address the id is sent as an empty string.
        Api.get().post("user/userAddress/update", mapOf("userId" to userId,"userAddressId" to (mAddress?.id?:""), "detailedAddress" to detailAddress,"locationAddress" to "$poiName,$address", "name" to name, "telephoneNumber" to phone
            , "latitude" to lat.toString(),"longitude" to lng.toString(),"addressType" to type))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonPrimitive>(this, null) {

                override fun onSuccess(t: JsonPrimitive, msg: String?) {
                    Toast.makeText(this@AddEditAddressActivity,"修改成功",Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun showToast() = true
            })
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers return another result code and leave every field unchanged.
        if (resultCode== Activity.RESULT_OK){
            if (requestCode==33&&data!=null){
                // The returned list is read as name at index 0 and phone at index 1, and the phone
                // is passed through formatPhoneNum before it is shown.
                val contact = this.getPhoneContacts(data.data)
                if (contact != null) {
                    val userName = contact[0]
                    val userPhone =  contact[1].formatPhoneNum()
                    findViewById<EditText>(R.id.etUserName).setText(userName)
                    findViewById<EditText>(R.id.etUserPhone).setText(userPhone)
                    checkState()
                }
            }else if (requestCode==1&&data!=null){
                // The chosen PoiItem's title becomes poiName and its snippet becomes address; this
                // order must match how they are joined into locationAddress.
                val item =  data.getParcelableExtra<PoiItem>("data")
                poiName = item.title
                findViewById<TextView>(R.id.tvName).text = poiName
                address = item.snippet
                findViewById<TextView>(R.id.tvAddress).text = address
                // Coordinates from the chosen PoiItem replace any earlier fix or cached location.
                lat = item.latLonPoint.latitude
                lng = item.latLonPoint.longitude
                checkState()
            }
        }
    }
    /**
     * Location updates are stopped and the listener removed before the result is checked, so only
     * the first callback is used, even a failed one.
     */
    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        val appCxt = application
        if (appCxt is MApplication) {
            appCxt.stopLocation()
            appCxt.removeLocationListener(this)
        }
        if (aMapLocation!=null){
            // On a null location or a non-zero errorCode the fields stay as they were and the user
            // must choose a location by hand.
            if (aMapLocation.errorCode==0){
                poiName = aMapLocation.poiName
                findViewById<TextView>(R.id.tvName).text = poiName
                address = aMapLocation.address
                findViewById<TextView>(R.id.tvAddress).text = address
                lat = aMapLocation.latitude
                lng = aMapLocation.longitude
                checkState()
            }
        }
    }
    /**
     * Removing the listener here also covers the case where the screen closes before any location
     * callback arrives.
     */
    override fun onDestroy() {
        super.onDestroy()
        val appCxt = application
        if (appCxt is MApplication) {
            appCxt.removeLocationListener(this)
        }
    }
}
