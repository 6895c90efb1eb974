/*
 * Builds an Address from a chosen map location and returns it to the caller under the "data"
 * extra. When "type" is 1 the Address holds only the location and a detail line; for any other
 * type it also holds a contact name and phone. onCreate takes the starting location from one of
 * three places: an Address passed in "data", the shared MApplication.addressInfo, or a one-shot
 * location fix. ChooseAddressActivity can replace that location later. Every source fills poiName,
 * address, lat and lng and then calls checkState, which enables the confirm button; a lat or lng
 * of exactly 0.0 counts as no location.
 */
package com.torbevo.bl.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.isValidPhone

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.services.core.PoiItem
import com.torbevo.bl.R
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.beans.Address
import com.torbevo.bl.ext.formatPhoneNum
import com.torbevo.bl.ext.getPhoneContacts
import com.torbevo.bl.ui.user.ChooseAddressActivity
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class SetAddressActivity : TitleActivity(), AMapLocationListener {

    /**
     * Read lazily on first use in onCreate; an empty string is used when the caller sent no
     * "title" extra.
     */
    private val mTitle by lazy {
        if (intent.hasExtra("title")) {
            intent.getStringExtra("title")
        } else ""
    }

    /**
     * 1 selects address-only mode, where name, phone and contact picker are hidden and not
     * required; a missing extra gives 0, which requires them.
     */
    private val type by lazy {
        intent.getIntExtra("type", 0)
    }

    private var mAddress: Address? = null

    /**
     * poiName and address are joined as "poiName,address" into locationAddress, and initAddress
     * splits that string back apart.
     */
    private var address: String = ""
    private var poiName: String = ""
    /**
     * 0.0 marks "no location yet"; both checkState and the confirm handler refuse to proceed while
     * either is 0.0.
     */
    private var lat: Double = 0.0
    private var lng: Double = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_address)
        setTitle(mTitle)

        findViewById<TextView>(R.id.tvSave).text = "确定"

        findViewById<RelativeLayout>(R.id.rlAddress).setOnClickListener {
            // Request code 1 routes the picked PoiItem to the requestCode == 1 branch of
            // onActivityResult.
            startActivityForResult<ChooseAddressActivity>(1)
        }

        // The three watchers share one pattern: skipInitialValue stops a call on subscribe, and
        // the 200 ms debounce collapses a burst of keystrokes into a single checkState.
        findViewById<EditText>(R.id.etAddressDetail).afterTextChangeEvents()
                .skipInitialValue()
                .debounce(200, TimeUnit.MILLISECONDS)
                .defaultScheduler()
                .subscribe {
                    checkState()
                }.bind(this)

        findViewById<EditText>(R.id.etUserName).afterTextChangeEvents()
                .skipInitialValue()
                .debounce(200, TimeUnit.MILLISECONDS)
                .defaultScheduler()
                .subscribe {
                    checkState()
                }.bind(this)

        findViewById<EditText>(R.id.etUserPhone).afterTextChangeEvents()
                .skipInitialValue()
                .debounce(200, TimeUnit.MILLISECONDS)
                .defaultScheduler()
                .subscribe {
                    checkState()
                }.bind(this)

        // Request code 33 sends the picked phone row to the contact branch of onActivityResult.
        findViewById<TextView>(R.id.tvChooseContact).setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            startActivityForResult(intent, 33)
        }

        findViewById<TextView>(R.id.tvSave).setOnClickListener {
            // The location is checked again here so that a click without a location shows a toast
            // instead of returning an incomplete Address.
            if (lat == 0.0 || lng == 0.0) {
                Toast.makeText(this, "请选择正确的地址信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val detailedAddress = findViewById<EditText>(R.id.etAddressDetail).text.toString().trim()
            // A type 1 click only checks the location here; an empty detail line is prevented only
            // by checkState keeping the button disabled.
            if (type == 1) {
                val intent = Intent()
                val addressData = Address().apply {
                    latitude = lat
                    longitude = lng
                    // For example, poiName "Mall" and address "1 Road" are stored as "Mall,1
                    // Road".
                    locationAddress = "$poiName,$address"
                    this.detailedAddress = detailedAddress
                }
                intent.putExtra("data", addressData)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                if (detailedAddress.isEmpty()) {
                    Toast.makeText(this, "请输入详细地址信息", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val userName = findViewById<EditText>(R.id.etUserName).text.toString().trim()
                // The ifEmpty block returns from the click handler, so an empty phone never
                // reaches isValidPhone.
                val userPhone = findViewById<EditText>(R.id.etUserPhone).text.toString().trim().ifEmpty {
                    toast("手机号不能为空")
                    return@setOnClickListener
                }
                if (!isValidPhone(userPhone)) {
                    toast("手机号格式不正确")
                    return@setOnClickListener
                }
                val intent = Intent()
                val addressData = Address().apply {
                    latitude = lat
                    longitude = lng
                    locationAddress = "$poiName,$address"
                    this.detailedAddress = detailedAddress
                    name = userName
                    telephoneNumber = userPhone
                }
                intent.putExtra("data", addressData)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        // Priority order: an Address passed by the caller wins, then the cached application
        // address, then a fresh location fix.
        if (intent.hasExtra("data")) {
            initAddress()
        } else if (MApplication.addressInfo != null) {
            // Unlike initAddress, this branch does not split the string: poiName takes the whole
            // locationAddress and address takes detailedAddress.
            poiName = MApplication.addressInfo?.locationAddress ?: ""
            findViewById<TextView>(R.id.tvName).text = poiName
            address = MApplication.addressInfo?.detailedAddress ?: ""
            findViewById<TextView>(R.id.tvAddress).text = address
            lat = MApplication.addressInfo?.latitude ?: 0.0
            lng = MApplication.addressInfo?.longitude ?: 0.0
            checkState()
        } else {
            (application as? MApplication)?.run {
                // The listener is registered before the fix starts so the first result reaches
                // onLocationChanged, which then stops the fix and unregisters.
                addLocationListener(this@SetAddressActivity)
                startLocation()
            }
        }

        // In address-only mode these views are hidden, which matches checkState ignoring name and
        // phone for type 1.
        if (type == 1) {
            findViewById<EditText>(R.id.etUserName).invisible()
            findViewById<EditText>(R.id.etUserPhone).invisible()
            findViewById<TextView>(R.id.tvChooseContact).invisible()
            findViewById<View>(R.id.line1).invisible()
            findViewById<View>(R.id.line2).invisible()
        }
    }

    private fun initAddress() {
        mAddress = intent.getSerializableExtra("data") as Address
        // locationAddress is stored as "poiName,address"
        val add = mAddress?.locationAddress ?: ""
        if (add.isNotEmpty()) {
            // For example, "Mall,1 Road" gives poiName "Mall" and address "1 Road". With "A,B,C"
            // the address becomes only "B", and a string with no comma fills poiName alone.
            val list = add.split(",")
            poiName = list[0]
            if (list.size > 1) address = list[1]
        }
        findViewById<TextView>(R.id.tvName).text = poiName
        findViewById<TextView>(R.id.tvAddress).text = address
        lat = mAddress?.latitude ?: 0.0
        lng = mAddress?.longitude ?: 0.0
        // These setText calls also fire the debounced watchers, but checkState below runs
        // immediately so the button state is correct right away.
        findViewById<EditText>(R.id.etAddressDetail).setText(mAddress?.detailedAddress ?: "")
        findViewById<EditText>(R.id.etUserName).setText(mAddress?.name ?: "")
        findViewById<EditText>(R.id.etUserPhone).setText(mAddress?.telephoneNumber ?: "")
        checkState()
    }

    /**
     * Enables confirm only when every field required by the current type is non-empty and both
     * coordinates are non-zero; it is recomputed after each text change or location update.
     */
    private fun checkState() {
        val save = findViewById<TextView>(R.id.tvSave)
        if (type == 1) {
            save.isEnabled = findViewById<EditText>(R.id.etAddressDetail).text.isNotEmpty() &&
                    lat != 0.0 && lng != 0.0
        } else {
            save.isEnabled = findViewById<EditText>(R.id.etUserPhone).text.isNotEmpty() &&
                    findViewById<EditText>(R.id.etUserName).text.isNotEmpty() &&
                    findViewById<EditText>(R.id.etAddressDetail).text.isNotEmpty() &&
                    lat != 0.0 && lng != 0.0
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks for either request are ignored, so the current values stay.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 33) {
            if (data == null) return
            // Index 0 of the result is used as the name and index 1 as the phone. Setting them
            // triggers the debounced watchers, which re-run checkState.
            val result = getPhoneContacts(data.data)
            if (result != null) {
                val userName = result[0]
                val phone = result[1].formatPhoneNum()
                findViewById<EditText>(R.id.etUserName).setText(userName)
                findViewById<EditText>(R.id.etUserPhone).setText(phone)
            }
            return
        }
        if (requestCode == 1) {
            data ?: return
            // The POI title becomes poiName and its snippet becomes address, matching the order
            // later joined into locationAddress.
            val poi: PoiItem = data.getParcelableExtra("data")
            poiName = poi.title
            findViewById<TextView>(R.id.tvName).text = poiName
            address = poi.snippet
            findViewById<TextView>(R.id.tvAddress).text = address

            lat = poi.latLonPoint.latitude
            lng = poi.latLonPoint.longitude
            checkState()
        }
    }


    /**
     * Location is stopped and the listener removed on the first callback, whether it succeeded or
     * not. A non-zero errorCode leaves the fields untouched, so the button stays disabled.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        (application as? MApplication)?.run {
            stopLocation()
            removeLocationListener(this@SetAddressActivity)
        }
        if (location != null) {
            if (location.errorCode == 0) {
                poiName = location.poiName
                findViewById<TextView>(R.id.tvName).text = poiName
                address = location.address
                findViewById<TextView>(R.id.tvAddress).text = address

                lat = location.latitude
                lng = location.longitude
                checkState()
            }
        }
    }

    /**
     * Unregisters here too in case the activity is destroyed before any location callback arrives.
     */
    override fun onDestroy() {
        super.onDestroy()
        (application as? MApplication)?.removeLocationListener(this)
    }

}
