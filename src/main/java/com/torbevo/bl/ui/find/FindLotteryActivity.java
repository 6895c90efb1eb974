/*
 * Runs an eight-slice prize wheel. getLotteryListApi loads the prize list and, when it holds
 * exactly eight entries, configures the wheel through setNewData. Tapping the wheel's start button
 * calls startLotteryApi, which asks the server for a draw and maps the returned level to a list
 * index stored in selectPos. It then spins the wheel to that index. When the spin ends, a toast
 * shows the coupon amount and the screen closes. The canClick flag is shared across these
 * callbacks so only one draw runs at a time.
 */
package com.torbevo.bl.ui.find;

import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.widget.ImageView;

import com.torbevo.bl.R;
import com.torbevo.bl.application.MApplication;
import com.torbevo.bl.base.BaseActivity;
import com.torbevo.bl.base.http.JsonCallback;
import com.torbevo.bl.beans.LotteryListBean;
import com.torbevo.bl.beans.LotteryStartBean;
import com.torbevo.bl.constant.HttpConstant;
import com.torbevo.bl.utils.ToastUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cretin.www.wheelsruflibrary.listener.RotateListener;
import com.cretin.www.wheelsruflibrary.view.WheelSurfView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.tencent.mmkv.MMKV;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FindLotteryActivity extends BaseActivity {


    /**
     * Cleared when a draw request starts. It is set again on every path that does not lead to
     * rotateEnd, and in rotateEnd itself.
     */
    private boolean canClick = true;
    private WheelSurfView wsvLottery;
    private LotteryListBean mLotteryListBean;
    /**
     * One icon per prize index. Each slot starts as the launcher icon and createBitmap replaces it
     * with the downloaded image.
     */
    private List<Bitmap> mBitmapList = new ArrayList<>();
    private List<String> mLotteryName = new ArrayList<>();

    String[] des;
    /**
     * Eight alternating slice colors, one for each of the eight slices set with setmTypeNum(8).
     */
    Integer[] colors = {
            Color.parseColor("#FFB537"), Color.parseColor("#FFFFFF"),
            Color.parseColor("#FFB537"), Color.parseColor("#FFFFFF"),
            Color.parseColor("#FFB537")
            ,Color.parseColor("#FFFFFF"),Color.parseColor("#FFB537"),
            Color.parseColor("#FFFFFF")
    };
    List<Bitmap> mListBitmap = new ArrayList<>();


    @Override
    protected String initTitle() {
        return null;
    }

    @Override
    protected Integer initLayout() {
        return R.layout.lottery_popup_window;
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            //8.0 上透明或浮动主题的 activity 不设置方向
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * Reads the Window styleable array from the internal R class by reflection and resolves it
     * against this activity's theme. It then calls ActivityInfo.isTranslucentOrFloating on that
     * array. Any reflection failure is printed and the method returns false, so
     * setRequestedOrientation then applies the orientation normally.
     */
    private boolean isTranslucentOrFloating() {
        boolean isTranslucentOrFloating = false;
        try {
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            isTranslucentOrFloating = (boolean) m.invoke(null, ta);
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    @Override
    protected void initView() {
        findViewById(R.id.iv_close).setOnClickListener(view -> {
            finish();
        });
    }

    @Override
    protected void init() {

        wsvLottery = findViewById(R.id.wsv_lottery);
        wsvLottery.setRotateListener(new RotateListener() {
            @Override
            public void rotating(ValueAnimator valueAnimator) {

            }

            @Override
            public void rotateEnd(int position, String des) {
                canClick = true;
                // The prize comes from selectPos, set by the draw response, not from the position
                // argument. The toast is the prize's discountsPrice followed by the coupon suffix.
                ToastUtil.show(mLotteryListBean.data.get(selectPos).discountsPrice + "元通用券");
                finish();
            }

            @Override
            public void rotateBefore(ImageView goImg) {
                // canClick blocks a second draw request while a spin is pending. It is set back to
                // true when rotateEnd fires or when the draw request does not start a spin.
                if (canClick) {
                    startLotteryApi();
                    canClick = false;
                }
            }
        });
        getLotteryListApi();
    }
    /**
     * Stores the names and icons and builds a type-1, eight-slice wheel config with the ring
     * image. It is applied to wsvLottery and is called twice per list load.
     */
    public void setNewData(String[] des1, List<Bitmap> listBitmap) {
        des = des1;
        mListBitmap = listBitmap;
        mListBitmap = WheelSurfView.rotateBitmaps(mListBitmap);
        WheelSurfView.Builder builder = new WheelSurfView.Builder()
                .setmColors(colors)
                .setmDeses(des)
                .setmIcons(mListBitmap)
                .setmType(1)
                .setmTypeNum(8)
                .setmHuanImgRes(R.mipmap.ic_yuanhuan);
        WheelSurfView.Builder config = builder.build();
        wsvLottery.setConfig(config);
    }

    /**
     * Index into mLotteryListBean.data for the drawn prize, or -1 when no entry matched. rotateEnd
     * reads it.
     */
    private int selectPos;

    //点击抽奖
    private void startLotteryApi() {
        //抽奖请求
        String userId = MMKV.defaultMMKV().decodeString("userId");

        OkGo.<LotteryStartBean>post(HttpConstant.INSTANCE.getLOTTERY_START())
                .params("type", 1)
                .params("userId", userId)
                .execute(new JsonCallback<LotteryStartBean>() {
                    @Override
                    public void onSuccess(Response<LotteryStartBean> response) {
                        if (response.body().isSuccess()) {
                            int level = response.body().data.level;
                            selectPos = -1;
                            // The loop does not break, so the last matching entry wins. For
                            // example, with levels [1,2,3,3] and a returned level of 3, selectPos
                            // becomes 3.
                            for (int i = 0; i < mLotteryListBean.data.size(); i++) {
                                if (mLotteryListBean.data.get(i).level == level) {
                                    selectPos = i;;
                                }
                            }
                            // No entry has the returned level: an error toast is shown and a new
                            // draw is allowed, since no spin will reach rotateEnd.
                            if (-1 == selectPos) {
                                ToastUtil.show("抽奖出错");
                                canClick = true;
                            } else {
                                wsvLottery.startRotate(selectPos);
                            }
                        } else {
                            // When the server reports failure or the request errors, canClick is
                            // reset so the user can try again.
                            canClick = true;
                        }
                    }

                    @Override
                    public void onError(Response<LotteryStartBean> response) {
                        super.onError(response);
                        canClick = true;
                    }
                });
    }

    //获取抽奖列表
    private void getLotteryListApi() {
        OkGo.<LotteryListBean>post(HttpConstant.INSTANCE.getLOTTERY_LIST())
                .params("type", 1)
                .execute(new JsonCallback<LotteryListBean>() {

                    @Override
                    public void onSuccess(Response<LotteryListBean> response) {
                        if (response.body().isSuccess()) {
                            mLotteryListBean = response.body();

                            // Only the bitmap list is cleared before refilling. mLotteryName keeps
                            // appending on each successful load.
                            mBitmapList.clear();
                            for (int i = 0; i < mLotteryListBean.data.size(); i++) {
                                // The placeholder reserves index i, so createBitmap can later
                                // set(pos) without going out of range.
                                mBitmapList.add(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                                mLotteryName.add(mLotteryListBean.data.get(i).discountsPrice + "元通用券");
                                createBitmap(mLotteryListBean.data.get(i).discountUrl, i);
                            }
                            String[] discountNames = new String[8];
                            // The wheel is configured only for exactly eight prizes, matching the
                            // eight colors and slices. Any other count leaves the wheel
                            // unconfigured.
                            if (null != mLotteryListBean && 8 == mLotteryListBean.data.size()) {
                                for (int i = 0; i < mLotteryListBean.data.size(); i++) {
                                    discountNames[i] = mLotteryListBean.data.get(i).discountsPrice + "元通用券";
                                }
                                setNewData(discountNames, mBitmapList);
                                // Glide fills mBitmapList asynchronously, so the wheel is rebuilt
                                // one second later on the main thread to show the icons loaded by
                                // then. The timer is registered through addDisposable.
                                Observable
                                        .timer(1000, TimeUnit.MILLISECONDS)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.io())
                                        .doOnSubscribe(FindLotteryActivity.this::addDisposable)
                                        .subscribe(aLong -> setNewData(discountNames, mBitmapList));
                            }
                        }
                    }
                });
    }

    //处理图片
    private void createBitmap(String url, int pos) {
        // The Glide memory cache is cleared before each prize image load.
        Glide.get(this).clearMemory();
        // Loading with the application context means this request is not tied to the activity's
        // lifecycle.
        Glide.with(MApplication.Companion.getAppContext())
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        // Replaces the placeholder at the prize's index. The wheel shows it only
                        // after the next setNewData call.
                        mBitmapList.set(pos, bitmap);
                    }
                });
    }
}
