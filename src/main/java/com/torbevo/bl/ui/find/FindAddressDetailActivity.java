/*
 * Builds a pickup or delivery address and hands it back to the caller. An incoming Address in the
 * "data" extra pre-fills the form. Its locationAddress is split into poiName and address, and its
 * coordinates go into lat and lng. Tapping the location row opens ChooseAddressActivity with
 * request code 1, and onActivityResult overwrites those four fields from the chosen PoiItem. On
 * confirm, onClick checks the fields and returns a new Address under "data" with RESULT_OK.
 */
package com.torbevo.bl.ui.find;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.torbevo.bl.R;
import com.torbevo.bl.base.BaseBackActivity;
import com.torbevo.bl.beans.Address;
import com.torbevo.bl.ui.user.ChooseAddressActivity;
import com.torbevo.bl.utils.DisplayUtil;
import com.torbevo.bl.utils.ToastUtil;

/**
 * 取货/收货地址填写
 *
 */
public class FindAddressDetailActivity extends BaseBackActivity implements View.OnClickListener {

    private View statusBarWhenActionbarHide;
    private EditText etAddress;
    private EditText etName;
    private EditText etMobile;
    private TextView tvAddress;
    //一句地图定位所得地址
    private String address = "";
    /**
     * Place title shown in tvAddress. It is joined with the address field as "poiName,address"
     * when the result is built, and split back apart in init.
     */
    private String poiName = "";
    private Address mAddress;
    /**
     * Zero means no location has been chosen yet. The confirm handler rejects the form when either
     * coordinate is exactly 0.
     */
    private double lat = 0;
    private double lng = 0;
    /**
     * Mode flags read from the "STATUS" extra: statusQ is the pickup mode and statusF the delivery
     * mode. They choose the title and the hint text passed to the picker.
     */
    private final byte statusQ = 1;
    private final byte statusF = 2;
    private byte status = statusQ;

    @Override
    protected String initTitle() {
        // The mode is stored here as well as being used for the title. Any value other than 2,
        // including a missing extra, gives the pickup title "取货地址".
        status = getIntent().getByteExtra("STATUS", statusQ);
        switch (status) {
            case statusQ:
            default:
                return "取货地址";
            case statusF:
                return "收货地址";
        }
    }

    @Override
    protected Integer initLayout() {
        // Passing 0 clears every system UI visibility flag, so the status bar is shown normally on
        // this screen.
        getWindow().getDecorView().setSystemUiVisibility(0);
        return R.layout.find_address_detail_activity;
    }

    @Override
    protected void initView() {
        statusBarWhenActionbarHide = findViewById(R.id.status_bar_when_actionbar_hide);
        etAddress = findViewById(R.id.et_address);
        etName = findViewById(R.id.et_name);
        etMobile = findViewById(R.id.et_mobile);
        tvAddress = findViewById(R.id.tv_address);
        findViewById(R.id.tv_sure).setOnClickListener(this);
        findViewById(R.id.ll_address).setOnClickListener(this);
        // Sizes the placeholder view to the status bar height from DisplayUtil so the layout
        // content starts below the bar.
        ViewGroup.LayoutParams layoutParams = statusBarWhenActionbarHide.getLayoutParams();
        layoutParams.height = DisplayUtil.getBarHeight(getApplicationContext());
        statusBarWhenActionbarHide.requestLayout();
        statusBarWhenActionbarHide.setLayoutParams(layoutParams);
        statusBarWhenActionbarHide.setVisibility(View.VISIBLE);

    }

    @Override
    protected void init() {
        // With no address passed in, or an empty locationAddress, the form stays blank and lat/lng
        // stay 0. The user must then pick a location before confirming.
        mAddress = (Address) getIntent().getSerializableExtra("data");
        String addressName = "";
        if (mAddress != null) {
            addressName = mAddress.getLocationAddress();
        }
        if (!TextUtils.isEmpty(addressName)) {
            // For example "Park,Road 5" gives poiName "Park" and address "Road 5". With no comma,
            // address keeps its initial "".
            String[] split = addressName.split(",");
            poiName = split[0];
            if (split.length > 1) {
                address = split[1];
            }
            tvAddress.setText(poiName);
            // Coordinates and the text fields are copied only when locationAddress is non-empty.
            lat = mAddress.getLatitude();
            lng = mAddress.getLongitude();
            etAddress.setText(mAddress.getDetailedAddress());
            etName.setText(mAddress.getName());
            etMobile.setText(mAddress.getTelephoneNumber());
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ll_address:
                intent = new Intent(this, ChooseAddressActivity.class);
                // The statusF case falls into default, which only breaks, so each mode puts
                // exactly one hint.
                switch (status) {
                    case statusQ:
                        intent.putExtra("HINT_DEFAULT", "请输入镇区的名称与取货地点周围定位");
                        break;
                    case statusF:
                        intent.putExtra("HINT_DEFAULT", "请输入镇区的名称与送达地址周围定位");
                    default:
                        break;
                }
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(intent, 1);
                break;
            case R.id.tv_sure:
                // Checks run in this order: location, then detailed address, then phone. The first
                // failure shows a toast and keeps the screen open. The name may be empty.
                if (0 == lat || 0 == lng) {
                    ToastUtil.show("请选择正确的地址信息");
                    return;
                }
                String detailedAddress = etAddress.getText().toString().trim();
                if (TextUtils.isEmpty(detailedAddress)) {
                    ToastUtil.show("请输入详细地址");
                    return;
                }
                String name = etName.getText().toString().trim();
                String telephone = etMobile.getText().toString().trim();
                if (TextUtils.isEmpty(telephone)) {
                    ToastUtil.show("请填写联系方式");
                    return;
                }
                intent = new Intent();
                // This local address hides the field of the same name, so the field is reached as
                // this.address below. A new object is built rather than editing mAddress, and only
                // these six fields are set.
                Address address = new Address();
                address.setLatitude(lat);
                address.setLongitude(lng);
                address.setLocationAddress(poiName + "," + this.address);
                address.setDetailedAddress(detailedAddress);
                address.setName(name);
                address.setTelephoneNumber(telephone);
                intent.putExtra("data", address);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a null intent leaves the previous selection
        // unchanged.
        if (RESULT_OK == resultCode && 1 == requestCode && data != null) {
            PoiItem poiItem = data.getParcelableExtra("data");
            poiName = poiItem.getTitle();
            tvAddress.setText(poiName);
            // The PoiItem snippet becomes the second part of locationAddress, and its title
            // becomes the shown name.
            address = poiItem.getSnippet();
            lat = poiItem.getLatLonPoint().getLatitude();
            lng = poiItem.getLatLonPoint().getLongitude();
        }
    }
}
