/*
 * Shows a map that tracks the helper assigned to an order, with markers for the delivery point,
 * the shop or pickup point and the helper. init reads the order, helper and coordinate extras,
 * configures the map, draws all three markers through drawMarker, then polls getHelperLocationAPi
 * every four seconds. Each successful reply yields a status text, and drawMarkerV2 puts it on the
 * helper marker while moving that marker and the camera; a failed reply closes the screen. Both
 * drawing methods share and reuse the marker fields, and the Activity forwards its lifecycle to
 * the MapView. Tapping the name or the call icon dials the helper, and the chat icon opens a chat.
 */
package com.torbevo.bl.ui.mine;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.torbevo.bl.R;
import com.torbevo.bl.base.AppMode;
import com.torbevo.bl.base.BaseBackActivity;
import com.torbevo.bl.base.http.JsonCallback;
import com.torbevo.bl.beans.mine.MineHelperLocationBean;
import com.torbevo.bl.constant.HttpConstant;
import com.torbevo.bl.utils.ToastUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tencent.mmkv.MMKV;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

public class MineHelperLocationActivity extends BaseBackActivity implements View.OnClickListener {
    private MapView mapView;
    private String orderId;
    private String helper_name;
    private String helper_id;
    private String helper_mobile;
    private TextView tv_helper_name, sended_time_tv;
    private AMap aMap;
    /**
     * Each marker is created once, lazily, and after that is only given a new icon and moved. Each
     * poll therefore updates the same three markers instead of adding new ones.
     */
    private Marker userMarker, helperMarker, shopMarker;
    private String user_address;
    private RxPermissions rxPermissions;
    private String imToken;
    private String sendAtTime;
    /**
     * start_* is the shop or pickup point and end_* is the delivery point. Both are read once from
     * the Intent.
     */
    private double start_lng, start_lat, end_lng, end_lat;
    /**
     * The helper point starts as the delivery point and is replaced by each polled position.
     */
    private LatLng test_user_lat_lng, test_shop_lat_lng, test_helper_lat_lng;
    private int orderType;//订单类型

    @Override
    protected String initTitle() {
        return "帮手位置";
    }

    @Override
    protected Integer initLayout() {
        return R.layout.mine_helper_location_activity;
    }

    @Override
    protected void setAfterContent(Bundle savedInstanceState) {
        super.setAfterContent(savedInstanceState);
        //在super.setContentView之后
        mapView = (MapView) findViewById(R.id.map);
        // The state restored here is the one that onSaveInstanceState writes into outState.
        mapView.onCreate(savedInstanceState);// 此方法必须调用
    }

    @Override
    protected void initView() {
        tv_helper_name = findViewById(R.id.tv_helper_name);
        sended_time_tv = findViewById(R.id.sended_time_tv);
        findViewById(R.id.iv_chatHelper).setOnClickListener(this);
        findViewById(R.id.tv_helper_name).setOnClickListener(this);
        findViewById(R.id.iv_callHelper).setOnClickListener(this);
    }

    @Override
    protected void init() {
        rxPermissions = new RxPermissions(this);
        orderId = getIntent().getStringExtra("order_id");
        user_address = getIntent().getStringExtra("user_address");
        helper_id = getIntent().getStringExtra("helper_id");
        helper_name = getIntent().getStringExtra("helper_name");
        sendAtTime = getIntent().getStringExtra("sendAtTime");
        helper_mobile = getIntent().getStringExtra("helper_mobile");
        // Without an order_type extra the screen behaves as type 4, which gives the delivery
        // marker the location_user icon and the shop marker the location_sj icon.
        orderType = getIntent().getIntExtra("order_type", 4);
        //初始化控件
        tv_helper_name.setText(helper_name);
        sended_time_tv.setText(AppMode.formatTime(sendAtTime));
        //接单位置
        start_lat = getIntent().getDoubleExtra("start_lat", 0);
        start_lng = getIntent().getDoubleExtra("start_lng", 0);
        end_lat = getIntent().getDoubleExtra("end_lat", 0);
        end_lng = getIntent().getDoubleExtra("end_lng", 0);
        //创建三个点
        test_user_lat_lng = new LatLng(end_lat, end_lng);
        test_shop_lat_lng = new LatLng(start_lat, start_lng);
        test_helper_lat_lng = test_user_lat_lng;//刚开始默认在用户那
        // The stored IM token is read once here and reused by every chat tap.
        imToken = MMKV.defaultMMKV().decodeString("imToken");
        aMap = mapView.getMap();
        aMap.getUiSettings().setZoomControlsEnabled(false);
        //禁止旋转
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        //禁止倾斜
        aMap.getUiSettings().setTiltGesturesEnabled(false);
        //缩放按照地图的中心点
        aMap.getUiSettings().setZoomInByScreenCenter(true);
        //地图以中心点缩放
        aMap.getUiSettings().setGestureScaleByMapCenter(true);
        // The camera starts at zoom 15 on the helper point, which at this moment equals the
        // delivery point. Later polls pan the camera without changing the zoom.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(test_helper_lat_lng, 15)); // 进入默认的地址
        // The markers must exist before polling starts, because drawMarkerV2 hides userMarker for
        // type 0 and only drawMarker creates it.
        drawMarker();
        // interval(0, 4, SECONDS) fires at once and then every four seconds. Each tick calls the
        // API on the main thread, and OkGo's execute runs the request asynchronously. The
        // subscription is handed to addDisposable rather than kept in a field.
        addDisposable(Observable.interval(0, 4, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(aLong -> getHelperLocationAPi()));
    }

    @Override
    public void onClick(View v) {
        // The helper name and the call icon share one branch, so both start a call.
        switch (v.getId()) {
            case R.id.tv_helper_name:
            case R.id.iv_callHelper:
                // With no mobile number the tap is ignored before any permission prompt appears.
                if (TextUtils.isEmpty(helper_mobile)) return;
                // ACTION_CALL dials directly and needs CALL_PHONE, so the intent is built only
                // after the permission result arrives. A refusal shows a toast instead.
                rxPermissions.request(Manifest.permission.CALL_PHONE)
                        .subscribe(aBoolean -> {
                            if (aBoolean) {
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                Uri data = Uri.parse("tel:" + helper_mobile);
                                intent.setData(data);
                                startActivity(intent);
                            } else {
                                ToastUtil.show("请开启拨打电话权限后重试!");
                            }
                        });
                break;
            case R.id.iv_chatHelper:
                // The chat opens from OnDatabaseOpened, once the local database is ready. The
                // token, success and error callbacks do nothing.
                RongIM.connect(imToken, new RongIMClient.ConnectCallbackEx() {
                    @Override
                    public void onTokenIncorrect() {

                    }

                    @Override
                    public void onSuccess(String s) {

                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {

                    }

                    @Override
                    public void OnDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {
                        RongIM.getInstance().startConversation(mContext,
                                Conversation.ConversationType.PRIVATE,
                                helper_id,
                                helper_name);
                    }
                });
                break;
        }
    }


    /**
     * 调用接口获取帮手位置
     */
    private void getHelperLocationAPi() {
        // Posts orderId to the location endpoint and, on a successful body, branches on the data
        // type. Type 1 builds an approach text from orderType, and type 2 builds a delivery text
        // from the out time. Any other type leaves the map unchanged.
        OkGo.<MineHelperLocationBean>post(HttpConstant.INSTANCE.getHELPER_LOCATION())
                .params("orderId", orderId)
                .execute(new JsonCallback<MineHelperLocationBean>() {
                    @Override
                    public void onSuccess(Response<MineHelperLocationBean> response) {
                        // A reply whose isSuccess is false shows its message and then calls
                        // closeActivity.
                        if (response.body().isSuccess()) {
                            String text;
                            MineHelperLocationBean.DataBean data = response.body().getData();
                            if (data.getType() == 1) {//订单未开始
                                // Each template fills its two %s slots with the distance first and
                                // the minutes second. An orderType outside 0 to 4 gives an empty
                                // text, and so an empty helper label.
                                switch (orderType) {
                                    case 0:
                                        text = "帮手距帮帮地点%s公里\n预计%s分钟到达";
                                        break;
                                    case 1:
                                        text = "帮手正在赶往发货途中\n帮手距取货地点%s公里,预计%s分钟到达";
                                        break;
                                    case 2:
                                        text = "帮手距购买地点%s公里\n预计%s分钟到达";
                                        break;
                                    case 3:
                                        text = "帮手正在赶往取货途中\n帮手距取货地点%s公里,预计%s分钟到达";
                                        break;
                                    case 4:
                                        text = "帮手正在赶往商家途中\n帮手距取货地点%s，预计%s分钟到达";
                                        break;
                                    default:
                                        text = "";
                                }
                                drawMarkerV2(1, String.format(text, data.getDistance(), data.getMin()), data.getIsHaveGoods(), data.getLatitude(), data.getLongitude());
                            } else if (data.getType() == 2) {//订单已开始
                                //时间转换
                                String laterText = "";//记得初始化 以免奔溃
                                long now = System.currentTimeMillis();
                                // The out time is parsed as yyyy-MM-dd HH:mm in the device's
                                // default time zone and compared with the current clock.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                try {
                                    long sendTime = simpleDateFormat.parse(data.getOutTime()).getTime();
                                    if (sendTime != 0) {
                                        // A time still ahead produces the distance and minutes
                                        // text. A time already passed produces only the delivering
                                        // label.
                                        if (sendTime >= now) {
                                            long distance = (sendTime - now);
                                            // The gap is cut to whole seconds, then sec holds
                                            // whole minutes, which are split into hours and
                                            // leftover minutes. For example, 5,430,000 ms gives
                                            // 5430, then 90, then 1 and 30.
                                            long el_second = distance / 1000;
                                            long sec = el_second / 60;
                                            long hours = sec / 60;
                                            long min = sec % 60;
                                            if (hours > 0) laterText += hours + "小时";
                                            if (min > 0) laterText += min + "分钟";
                                            // The shown text takes the server's distance and
                                            // minute values for its two slots.
                                            laterText = String.format("帮手送货中\n帮手距收货地点%s，预计%s送达", data.getDistance(), data.getMin());
                                        } else {
                                            //已超时 只显示送货中
                                            laterText = "帮手送货中";
                                        }
                                    }
                                } catch (ParseException e) {
                                    // On a parse failure laterText stays empty. The marker is
                                    // still redrawn below, with a blank helper label.
                                    e.printStackTrace();
                                }
                                drawMarkerV2(2, laterText, data.getIsHaveGoods(), data.getLatitude(), data.getLongitude());
                            }
                        } else {
                            ToastUtil.show(response.body().message);
                            closeActivity();
                        }
                    }
                });
    }

    /**
     * 更新帮手位置及店铺标记
     */
    private void drawMarkerV2(int status, String text, String headText, double lat, double lng) {
        // Each call builds both marker views from fresh layouts and snapshots them with fromView,
        // so the labels show only this reply's values.
        test_helper_lat_lng = new LatLng(lat, lng);
        // newLatLng pans to the helper without changing zoom, so a zoom level the user set
        // survives each poll.
        aMap.animateCamera(CameraUpdateFactory.newLatLng(test_helper_lat_lng));
        // These null checks only create a marker if drawMarker has not already made one.
        if (helperMarker == null) {
            //加载帮手地点
            MarkerOptions markerOption = new MarkerOptions();
            // Anchor 0.5, 0.75 puts the map point at the horizontal center of the icon, three
            // quarters of the way down.
            markerOption.anchor(0.5f, 0.75f);
            helperMarker = aMap.addMarker(markerOption);
        }
        if (shopMarker == null) {
            //加载店铺位置
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.anchor(0.5f, 0.75f);
            shopMarker = aMap.addMarker(markerOption);
        }

        //商店信息
        View view;//显示店铺
        view = getLayoutInflater().inflate(R.layout.view_map_shop_marker, null);
        TextView tv_shop_name = view.findViewById(R.id.tv_shop_name);

        //帮手信息
        View userView = getLayoutInflater().inflate(R.layout.view_map_driver_marker, null);
        TextView tv_driver_name = userView.findViewById(R.id.tv_shop_name);

        // Both statuses fill the same fields the same way. The helper label gets the text, and the
        // shop label shows headText, the reply's isHaveGoods value, or is hidden when that value
        // is empty.
        if (status == 1) {//订单未开始
            tv_driver_name.setText(text);
            if (TextUtils.isEmpty(headText)) {
                tv_shop_name.setVisibility(View.GONE);
            } else {
                tv_shop_name.setVisibility(View.VISIBLE);
            }
            tv_shop_name.setText(headText);
        } else if (status == 2) {//送货中
            tv_driver_name.setText(text);
            if (TextUtils.isEmpty(headText)) {
                tv_shop_name.setVisibility(View.GONE);
            } else {
                tv_shop_name.setVisibility(View.VISIBLE);
            }
            tv_shop_name.setText(headText);
        }

        helperMarker.setIcon(BitmapDescriptorFactory.fromView(userView));
        helperMarker.setPosition(test_helper_lat_lng);
        helperMarker.setClickable(false);
        helperMarker.setToTop();

        ImageView iv_icon = view.findViewById(R.id.iv_icon);
        // Types 1 and 3 then override the shop label with a fixed caption and force it visible.
        // Types 2 and 4 keep the headText setting, and type 0 sets no icon here.
        if (orderType == 2 || orderType == 4) {//商家位置
            iv_icon.setImageResource(R.mipmap.location_sj);
        } else if (orderType == 1) { // 发货位置
            iv_icon.setImageResource(R.mipmap.location_fh);
            tv_shop_name.setVisibility(View.VISIBLE);
            tv_shop_name.setText("发货点");
        } else if (orderType == 3) {//取货位置
            iv_icon.setImageResource(R.mipmap.location_qh);
            tv_shop_name.setVisibility(View.VISIBLE);
            tv_shop_name.setText("取货点");
        }
        shopMarker.setIcon(BitmapDescriptorFactory.fromView(view));
        // The shop marker stays at the Intent's start point; only its icon is redrawn.
        shopMarker.setPosition(test_shop_lat_lng);
        shopMarker.setClickable(false);
        shopMarker.setToTop();

        // For type 0 only the helper stays on the map. This step depends on userMarker, which
        // drawMarker created earlier.
        if (orderType == 0) {
            //隐藏用户和店铺标记
            userMarker.setVisible(false);
            shopMarker.setVisible(false);
        }
    }

    /**
     * 初始化三个点
     */
    private void drawMarker() {
        //用户位置
        if (userMarker == null) {
            // Creates any missing marker and gives each one its first icon and position. The
            // delivery marker gets the address from the Intent, the helper marker gets fixed
            // placeholder text at the delivery point, and the shop marker gets an empty label.
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.anchor(0.5f, 0.75f);
            userMarker = aMap.addMarker(markerOption);
        }
        View view = getLayoutInflater().inflate(R.layout.view_map_user_marker, null);
        TextView tv_user_name = view.findViewById(R.id.tv_shop_name);
        tv_user_name.setText(String.format("收货地址: %s", user_address));
        ImageView iv_icon = view.findViewById(R.id.iv_icon);
        if (orderType == 4) {
            iv_icon.setImageResource(R.mipmap.location_user);
        } else {
            iv_icon.setImageResource(R.mipmap.location_sh);
        }
        userMarker.setIcon(BitmapDescriptorFactory.fromView(view));
        userMarker.setPosition(test_user_lat_lng);
        userMarker.setClickable(false);
        userMarker.setToTop();

        //帮手位置
        if (helperMarker == null) {
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.anchor(0.5f, 0.75f);
            helperMarker = aMap.addMarker(markerOption);
        }
        View view2 = getLayoutInflater().inflate(R.layout.view_map_driver_marker, null);
        TextView helper_location = view2.findViewById(R.id.tv_shop_name);
        // This placeholder shows until the first successful poll replaces the helper icon.
        helper_location.setText("帮手距取货地点1.1公里\n" +
                "预计5分钟到达");
        helperMarker.setIcon(BitmapDescriptorFactory.fromView(view2));
        helperMarker.setPosition(test_helper_lat_lng);
        helperMarker.setClickable(false);
        helperMarker.setToTop();

        //商店信息
        if (shopMarker == null) {
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.anchor(0.5f, 0.75f);
            shopMarker = aMap.addMarker(markerOption);
        }
        View view3 = getLayoutInflater().inflate(R.layout.view_map_shop_marker, null);
        TextView goods_location = view3.findViewById(R.id.tv_shop_name);
        goods_location.setText("");
        ImageView iv_shop_icon = view3.findViewById(R.id.iv_icon);
        // Unlike drawMarkerV2, this sets no caption for types 1 and 3, and type 0 keeps the
        // layout's default icon.
        if (orderType == 2 || orderType == 4) {//商家位置
            iv_shop_icon.setImageResource(R.mipmap.location_sj);
        } else if (orderType == 1) {//发货位置
            iv_shop_icon.setImageResource(R.mipmap.location_fh);
        } else if (orderType == 3) {//取货位置
            iv_shop_icon.setImageResource(R.mipmap.location_qh);
        }
        shopMarker.setIcon(BitmapDescriptorFactory.fromView(view3));
        shopMarker.setPosition(test_shop_lat_lng);
        shopMarker.setClickable(false);
        shopMarker.setToTop();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView store its state for the onCreate call in setAfterContent.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        // Passes the low-memory signal to the map before the Activity's own handling.
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView follows the Activity's resume and pause, so the map pauses and resumes with
        // the screen.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        //在activity执行onDestroy时执行mMapView.onDestroy()，销毁地图
        mapView.onDestroy();
        super.onDestroy();
    }

}
