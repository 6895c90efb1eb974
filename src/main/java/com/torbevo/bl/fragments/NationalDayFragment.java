/*
 * Shows one time slot of a coupon-grab activity: a two-column grid of coupons and a countdown
 * label. The slot data arrives as a fragment argument, and its isNextStart code (2 about to start,
 * 1 in progress, 0 ended, per the code's own comments) drives both the cell layouts and the click
 * handling. After layout, getSysTime fetches the server clock. For an in-progress slot, it builds
 * the slot's end time and starts countDown, which updates the label every second. When time runs
 * out, the slot is switched to ended, the grid is redrawn and a RefreshData event is posted.
 * Claiming a coupon posts to the server and, on success, marks that coupon as claimed locally.
 */
package com.torbevo.bl.fragments;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torbevo.bl.R;
import com.torbevo.bl.base.ActivityEvent;
import com.torbevo.bl.base.BaseFragment;
import com.torbevo.bl.base.http.JsonCallback;
import com.torbevo.bl.beans.ActivityForHome;
import com.torbevo.bl.beans.GetCoupon;
import com.torbevo.bl.beans.SysTime;
import com.torbevo.bl.constant.HttpConstant;
import com.torbevo.bl.utils.DateUtil;
import com.torbevo.bl.utils.MathUtil;
import com.torbevo.bl.utils.ToastUtil;
import com.torbevo.bl.views.TBProgressView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.tencent.mmkv.MMKV;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/***
 * 国庆节
 */
public class NationalDayFragment extends BaseFragment {

    private TextView tvTime, tvone, tvtwo;
    private RecyclerView rvQuan;
    private BaseQuickAdapter<ActivityForHome.DataBean.AqzListBean.CouponsListBean, BaseViewHolder> baseQuickAdapter;
    /**
     * Slot index from the arguments; -1 until initView reads it.
     */
    private int posation = -1;
    /**
     * Area id sent with each claim request.
     */
    private String areaId;
    /**
     * The slot being shown. Its isNextStart value is read by the cell renderer, the click listener
     * and getSysTime, and countDown sets it to 0 when time runs out.
     */
    private ActivityForHome.DataBean.AqzListBean couponsListBeans;
    /**
     * Server time in "yyyy-MM-dd HH:mm:ss" form, filled by getSysTime's response rather than from
     * the arguments.
     */
    private String sysTime;

    /**
     * Packs the slot data into the argument Bundle so the system can recreate the fragment with
     * the same values; the slot object is stored as Serializable.
     */
    public static NationalDayFragment newInstance(int posation, String areaId, String sysTime, ActivityForHome.DataBean.AqzListBean couponsListBeans) {
        NationalDayFragment nationalDayFragment = new NationalDayFragment();
        Bundle args = new Bundle();
        args.putInt("posation", posation);
        args.putString("areaId", areaId);
        args.putString("date", sysTime);
        args.putSerializable("couponsListBeans", couponsListBeans);
        nationalDayFragment.setArguments(args);
        return nationalDayFragment;
    }

    @Override
    protected Integer initFragmentLayout() {
        return R.layout.fragment_national_day;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void initView() {
        posation = getArguments().getInt("posation");
        areaId = getArguments().getString("areaId");

        // The slot must be present, because its coupon list backs the adapter below.
        couponsListBeans = (ActivityForHome.DataBean.AqzListBean) getArguments().getSerializable("couponsListBeans");

        tvTime = (TextView) getView().findViewById(R.id.tvTime);
        tvone = (TextView) getView().findViewById(R.id.tvone);
        tvtwo = (TextView) getView().findViewById(R.id.tvtwo);

        rvQuan = (RecyclerView) getView().findViewById(R.id.rvQuan);

        // Two coupons per row.
        rvQuan.setLayoutManager(new GridLayoutManager(getContext(), 2));
        rvQuan.setAdapter(baseQuickAdapter = new BaseQuickAdapter<ActivityForHome.DataBean.AqzListBean.CouponsListBean, BaseViewHolder>
                (R.layout.item_activity_home_quan, couponsListBeans.getCouponsList()) {
            @Override
            protected void convert(BaseViewHolder helper, ActivityForHome.DataBean.AqzListBean.CouponsListBean item) {
                TBProgressView tb_yprogress, tb_sxprogress, tb_wlprogress;
                tb_wlprogress = helper.getView(R.id.tb_wlprogress);
                helper.setText(R.id.tvPrice, MathUtil.format1(item.getCouponPrice()));
                helper.setText(R.id.tvwlcontent, item.getCategory() == 10 ? "通用券" : "美食专享券");
                Log.e("-------item", item.toString());
                helper.setText(R.id.tvyPrice, MathUtil.format1(item.getCouponPrice()));
                helper.setText(R.id.tvcontent, item.getCategory() == 10 ? "通用券" : "美食专享券");

                tb_yprogress = helper.getView(R.id.tb_yprogress);

                helper.setText(R.id.tvsxPrice, MathUtil.format1(item.getCouponPrice()));
                helper.setText(R.id.tvsxcontent, item.getCategory() != 10 ? "美食专享券" : "通用券");

                tb_sxprogress = helper.getView(R.id.tb_sxprogress);
                // The relBgsx progress bar is always full.
                tb_sxprogress.setProgress(100);

                switch (couponsListBeans.getIsNextStart()) {
                    case 2:
                        helper.getView(R.id.relBgwl).setVisibility(View.VISIBLE);
                        helper.getView(R.id.relBgyl).setVisibility(View.GONE);
                        helper.getView(R.id.relBgsx).setVisibility(View.GONE);

                        tb_wlprogress.setProgress(0);

                        helper.setText(R.id.tvpro, "已抢0%");

                        break;
                    case 1:
                        // Percentage already taken, truncated to an int: with sum 200 and num 50
                        // it is (200 - 50) / 200 * 100 = 75.
                        int sum = (int) (((double) (item.getSum() - item.getNum()) / (double) item.getSum()) * 100);

                        // No coupons left, so the relBgsx layout shows whether or not the user
                        // claimed one.
                        if (item.getNum() == 0) {
                            helper.getView(R.id.relBgwl).setVisibility(View.GONE);
                            helper.getView(R.id.relBgyl).setVisibility(View.GONE);
                            helper.getView(R.id.relBgsx).setVisibility(View.VISIBLE);
                            tb_wlprogress.setProgress(100);
                        } else {
                            // isStatus 1 selects the relBgyl layout and any other value the
                            // relBgwl layout; both show the same percentage.
                            if (item.getIsStatus() == 1) {
                                helper.getView(R.id.relBgwl).setVisibility(View.GONE);
                                helper.getView(R.id.relBgyl).setVisibility(View.VISIBLE);
                                helper.getView(R.id.relBgsx).setVisibility(View.GONE);

                                tb_yprogress.setProgress(sum);

                                helper.setText(R.id.tvypro, "已抢" + sum + "%");
                            } else {
                                helper.getView(R.id.relBgwl).setVisibility(View.VISIBLE);
                                helper.getView(R.id.relBgyl).setVisibility(View.GONE);
                                helper.getView(R.id.relBgsx).setVisibility(View.GONE);

                                tb_wlprogress.setProgress(sum);

                                helper.setText(R.id.tvpro, "已抢" + sum + "%");
                            }
                        }

                        break;
                    // Ended slot: only the relBgsx layout shows, and no progress is set here
                    // besides the fixed full bar above.
                    case 0:
                        helper.getView(R.id.relBgwl).setVisibility(View.GONE);
                        helper.getView(R.id.relBgyl).setVisibility(View.GONE);
                        helper.getView(R.id.relBgsx).setVisibility(View.VISIBLE);
                        break;
                }

            }
        });
        // A claim is sent only when the slot is in progress, coupons remain and this user has not
        // claimed the coupon (isStatus 0). Ended or upcoming slots only show a toast, and an
        // in-progress coupon that is empty or already claimed does nothing.
        baseQuickAdapter.setOnItemClickListener((adapter, view, position) -> {
            if (couponsListBeans.getIsNextStart() == 1) {
                if (baseQuickAdapter.getData().get(position).getNum() > 0) {
                    if (baseQuickAdapter.getData().get(position).getIsStatus() == 0) {
                        userActivityForHomeConpon(baseQuickAdapter.getData().get(position).getId(), position);
                    }
                }
            } else if (couponsListBeans.getIsNextStart() == 2) {
                ToastUtil.show("该活动暂未开始");
            } else if (couponsListBeans.getIsNextStart() == 0) {
                ToastUtil.show("该活动已结束");
            }

        });
        //获取系统当前时间
        getSysTime();

    }

    /***
     * 获取系统当前时间
     */
    private void getSysTime() {
        // Asks for the server clock so the countdown uses server time rather than the device
        // clock; the labels are updated only when the response reports success.
        OkGo.<SysTime>post(HttpConstant.INSTANCE.getSYSTIME()).execute(new JsonCallback<SysTime>() {
            @Override
            public void onSuccess(Response<SysTime> response) {
                if (response.body().isSuccess()) {
                    sysTime = response.body().getData();
                    Log.e("-------sysTime->>>>>-", sysTime);

                    Log.e("-------TimeStamp->>>>>-", DateUtil.date2TimeStamp(sysTime, "yyyy-MM-dd HH:mm:ss"));
                    // State 2 shows only the fixed upcoming text and state 0 the ended text; only
                    // state 1 starts a countdown.
                    switch (couponsListBeans.getIsNextStart()) {
                        case 2:
                            //即将开始
                            tvTime.setText("即将开始");
                            tvone.setVisibility(View.GONE);
                            tvtwo.setVisibility(View.GONE);
                            break;
                        case 1:
                            //进行中

                            tvone.setVisibility(View.VISIBLE);
                            tvtwo.setVisibility(View.VISIBLE);
                            //结束时间
                            String ymd = sysTime.substring(0, sysTime.indexOf(" "));
                            Log.e("-------ymd->>>>>-", ymd);
                            // The end time is the part of timeStr after its first "-", so
                            // "10:00-12:00" gives the server date followed by " 12:00:00". The end
                            // always falls on the server's current date.
                            String endtime = ymd + " " + couponsListBeans.getTimeStr().substring(couponsListBeans.getTimeStr().indexOf("-") + 1, couponsListBeans.getTimeStr().length()) + ":00";
                            Log.e("-------endtime->>>>>-", endtime);
                            Log.e("-------endTi->>>>>-", DateUtil.date2TimeStamp(endtime, "yyyy-MM-dd HH:mm:ss"));
                            // date2TimeStamp returns a numeric string that countDown treats as
                            // seconds, multiplying by 1000 to build a Date.
                            countDown(Long.parseLong(DateUtil.date2TimeStamp(endtime, "yyyy-MM-dd HH:mm:ss"))
                                    , Long.parseLong(DateUtil.date2TimeStamp(sysTime, "yyyy-MM-dd HH:mm:ss")));
                            break;
                        case 0:
                            //活动结束
                            tvone.setVisibility(View.GONE);
                            tvtwo.setVisibility(View.GONE);
                            tvTime.setText("抢购结束");
                            break;
                    }
                }
            }
        });
    }

    /***
     * 领取优惠券
     * @param azqId
     */
    private void userActivityForHomeConpon(int azqId, int posiontion) {
        // Sends the coupon id, the area id and the userId stored in the default MMKV instance.
        OkGo.<GetCoupon>post(HttpConstant.INSTANCE.getACTIVITYFORHOMECONPON())
                .params("azqId", azqId)
                .params("areaId", areaId)
                .params("userId", MMKV.defaultMMKV().decodeString("userId"))
                .execute(new JsonCallback<GetCoupon>() {
                    @Override
                    public void onSuccess(Response<GetCoupon> response) {
                        if (response.body().isSuccess()) {
                            ToastUtil.show(response.body().message);
                            // Marks the coupon claimed only in the local list. The redraw then
                            // moves it to the relBgyl layout, and the click listener ignores
                            // further taps on it.
                            baseQuickAdapter.getData().get(posiontion).setIsStatus(1);
                            baseQuickAdapter.notifyDataSetChanged();
                            ToastUtil.show(response.body().message);
                        }
                    }

                    @Override
                    public void onError(Response<GetCoupon> response) {
                        super.onError(response);
                        // A failed request may have no parsed body, so the message is shown only
                        // when one exists.
                        if (response.body() != null) {
                            ToastUtil.show(response.body().message);
                        }
                    }
                });
    }

    /**
     * Current countdown subscription, kept so a new countdown or onDestroyView can stop it.
     */
    private Disposable subscribe;

    // 倒计时
    private void countDown(final long endTime, final long currentTime) {
        // Stops any earlier countdown so that a repeated getSysTime response does not leave two
        // timers writing to the label.
        if (subscribe != null) {
            if (!subscribe.isDisposed()) {
                subscribe.dispose();
            }
        }
        // Seconds left, since both arguments are Unix seconds.
        long allSec = endTime - currentTime;
        // Shows the remaining time at once, before the first tick a second later.
        tvTime.setText(DateUtil.getDatePoorHour(new Date(endTime * 1000), new Date(currentTime * 1000)));
        // interval emits 0, 1, 2... once a second, and take(allSec) stops after allSec ticks. Tick
        // n shows endTime minus n+1 seconds, so with 3 seconds left the label reads 2, 1 and 0
        // seconds, and then the completion step runs. observeOn moves the ticks to the main thread
        // because interval emits on a background scheduler.
        if (allSec > 0) {
            // 倒计时
            subscribe = Observable.interval(1, TimeUnit.SECONDS)
                    .take(allSec)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(() -> {
                        // At the end, marks the slot ended, redraws the cells into the ended
                        // layout and posts RefreshData on the default EventBus.
                        tvTime.setText("00:00");
                        couponsListBeans.setIsNextStart(0);
                        baseQuickAdapter.notifyDataSetChanged();
                        EventBus.getDefault().post(new ActivityEvent.RefreshData());
                    })
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            tvTime.setText(DateUtil.getDatePoorHour(new Date(endTime * 1000 - (aLong + 1) * 1000), new Date(currentTime * 1000)));
                        }
                    });
        } else {
            // The end time has already passed, so the same end-of-slot steps run at once without
            // starting a timer.
            tvTime.setText("00:00");
            couponsListBeans.setIsNextStart(0);
            baseQuickAdapter.notifyDataSetChanged();
            EventBus.getDefault().post(new ActivityEvent.RefreshData());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing here keeps the timer from writing to views after they are destroyed.
        if (subscribe != null) {
            if (!subscribe.isDisposed()) {
                subscribe.dispose();
            }
        }
        // Unregisters this fragment from the default EventBus.
        EventBus.getDefault().unregister(this);
    }
}
