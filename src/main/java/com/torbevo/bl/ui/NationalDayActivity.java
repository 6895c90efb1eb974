/*
 * Shows a coupon-grabbing page split into timed sessions. A POST loads the page data for the area
 * given in the intent, then setFragments builds one tab and one NationalDayFragment per session,
 * and each page change fetches that session's goods into a two-column grid below. Pull-down
 * refresh and an EventBus RefreshData event both rerun the whole load. Tabs and pager are kept in
 * step through listeners, with the pager driving the goods request. setFragments reads sessions
 * from dataBeans, so the page data must be stored before it runs.
 */
package com.torbevo.bl.ui;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbevo.bl.R;
import com.torbevo.bl.base.ActivityEvent;
import com.torbevo.bl.base.BaseActivity;
import com.torbevo.bl.base.http.JsonCallback;
import com.torbevo.bl.beans.ActivityForHome;
import com.torbevo.bl.beans.ActivityMercant;
import com.torbevo.bl.constant.HttpConstant;
import com.torbevo.bl.fragments.NationalDayFragment;
import com.torbevo.bl.utils.DisplayUtil;
import com.torbevo.bl.utils.MathUtil;
import com.torbevo.bl.utils.SpanUtils;
import com.torbevo.bl.utils.ToastUtil;
import com.torbevo.bl.utils.glide.GlideUtils;
import com.torbevo.bl.views.WrapContentHeightViewPager;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NationalDayActivity extends BaseActivity {
    WrapContentHeightViewPager pager;
    private RecyclerView rvMercant;
    private TextView tv_title;
    private TextView tvtitle;
    private TextView tvcontent;
    private TextView tvgz;
    private TextView tvshop;
    TabLayout tabs;
    private ImageView iv_back;
    /**
     * Plain-text page titles handed to the adapter, rebuilt from fragsList on every setFragments
     * call.
     */
    private String[] frags = new String[]{};
    List<String> fragsList = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();
    private String areaId;
    private SmartRefreshLayout refresh;
    /**
     * Last page payload that was stored; setFragments and the page listener read the session list
     * and session ids from it.
     */
    private ActivityForHome.DataBean dataBeans;
    private BaseQuickAdapter<ActivityMercant.DataBean, BaseViewHolder> baseQuickAdapter;
    private String sysTime;
    private View view;

    @Override
    protected Integer initLayout() {
        return R.layout.activity_national_day;
    }

    @Override
    protected void initView() {
        // Registered here and unregistered in onDestroy, so onActivityRefresh can reload the page
        // while the activity exists.
        EventBus.getDefault().register(this);
        tv_title = findViewById(R.id.tv_title);
        pager = findViewById(R.id.pager);
        tabs = findViewById(R.id.tabs);
        tvtitle = findViewById(R.id.tvtitle);
        tvcontent = findViewById(R.id.tvcontent);
        tvgz = findViewById(R.id.tvgz);
        tvshop = findViewById(R.id.tvshop);
        iv_back = findViewById(R.id.iv_back);

        refresh = findViewById(R.id.refresh);
        rvMercant = findViewById(R.id.rvMercant);
        // Area id from the launching intent, sent with the page request and passed to every
        // session fragment.
        areaId = getIntent().getStringExtra("areaId");

        tv_title.setText("大额抢券");
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        refresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                getUserActivityForHome();
            }
        });
        // Only pull-down refresh is used; the page has no paging.
        refresh.setEnableLoadMore(false);
    }

    @Override
    protected void init() {
        // First load; the same request runs again on pull-down and on a RefreshData event.
        getUserActivityForHome();

    }

    private void getUserActivityForHome() {
        // Posts areaId and the user id read from MMKV. On success it stores the data and rebuilds
        // the tabs, then fills each header text only when that value is present and non-empty,
        // otherwise leaving the text as it was.
        OkGo.<ActivityForHome>post(HttpConstant.INSTANCE.getUSER_FOR_HOME())
                .params("areaId", areaId)
                .params("userId", MMKV.defaultMMKV().decodeString("userId"))
                .execute(new JsonCallback<ActivityForHome>() {
                    @Override
                    public void onSuccess(Response<ActivityForHome> response) {
                        if (response.body().isSuccess()) {
                            ActivityForHome.DataBean data = response.body().getData();
                            if (data == null) return;
                            dataBeans = data;
                            setFragments();
                            if (data.getTitleName() != null && !data.getTitleName().isEmpty()) {
                                tvtitle.setText("-" + data.getTitleName() + "-");
                            }
                            if (data.getTwoName() != null && !data.getTwoName().isEmpty()) {
                                tvcontent.setText(data.getTwoName());
                            }
                            if (data.getGuize() != null && !data.getGuize().isEmpty()) {
                                // "&&" in the rules text marks a line break
                                tvgz.setText(data.getGuize().replaceAll("&&", "\\\n"));
                            }
                            refresh.finishRefresh();
                        }
                    }

                    @Override
                    public void onError(Response<ActivityForHome> response) {
                        super.onError(response);
                        // On failure, stops the refresh spinner and toasts the server message when
                        // a body came back.
                        refresh.finishRefresh();
                        if (response.body() != null) ToastUtil.show(response.body().message);
                    }
                });

    }

    /**
     * Clears the old tabs, pages and titles, then adds one title, fragment and custom tab per
     * session in aqzList. It selects the first session flagged isNextStart, or the first session
     * if none is flagged, and loads that session's goods. When dataBeans is null or the list is
     * empty, only the reset runs.
     */
    private void setFragments() {
        // index of the first session that is about to start, -1 if none
        int isDQ = -1;
        frags = new String[]{};
        fragsList.clear();
        if (tabs != null) {
            tabs.removeAllTabs();
            pager.removeAllViews();
            fragments.clear();
        }
        if (dataBeans != null && dataBeans.getAqzList().size() > 0) {
            for (int i = 0; i < dataBeans.getAqzList().size(); i++) {
                SpanUtils spanUtils = new SpanUtils();
                // Start time is the part of timeStr before the first '-': for example,
                // "08:00-10:00" gives "08:00", and dropping the leading zero gives "8:00". The
                // string is expected to contain a '-'.
                String timeStr = dataBeans.getAqzList().get(i).getTimeStr().substring(0, dataBeans.getAqzList().get(i).getTimeStr().indexOf("-"));
                if (timeStr.indexOf("0") == 0)
                    timeStr = timeStr.substring(1);
                // A backslash and a newline follow the name; the backslash is stripped below,
                // leaving the name, a line break and the start time. Turning the span into a
                // String keeps only the text, not the font sizes.
                spanUtils.append(dataBeans.getAqzList().get(i).getTimesName() + "\\\n").setFontSize(DisplayUtil.dip2px(this, 11));
                spanUtils.append(timeStr).setFontSize(DisplayUtil.dip2px(this, 5));
                String title = String.valueOf(spanUtils.create());
                // The regex \\\\ matches a single backslash, so this removes it from the title.
                fragsList.add(title.replaceAll("\\\\", ""));
                // Each fragment gets its index, the area, sysTime and its own session bean.
                fragments.add(NationalDayFragment.newInstance(i, areaId, sysTime, dataBeans.getAqzList().get(i)));
                // Example: flags 0, 1, 1 give isDQ 1; if no session has flag 1, isDQ stays -1 and
                // the first tab is used.
                if (dataBeans.getAqzList().get(i).getIsNextStart() == 1 && isDQ == -1) {
                    isDQ = i;
                }
                TabLayout.Tab tab = tabs.newTab();
                // The custom tab view shows the session name plus "专场" above the start time plus
                // "开抢".
                View view = LayoutInflater.from(this).inflate(R.layout.widget_choose_icon_tab_bg, null);
                TextView title1 = view.findViewById(R.id.title);
                TextView time = view.findViewById(R.id.time);
                title1.setText(dataBeans.getAqzList().get(i).getTimesName() + "专场");
                time.setText(timeStr + "开抢");
                tab.setCustomView(view);
                tabs.addTab(tab);

            }
            // fragsList and fragments are filled side by side in the loop, so the titles and
            // fragments handed to the adapter match in length.
            frags = fragsList.toArray(new String[fragsList.size()]);
            ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments, frags);
            pager.setAdapter(adapter);
            // Keeps every session page alive, so switching tabs does not recreate fragments.
            pager.setOffscreenPageLimit(fragsList.size());
            int isDQindex;
            if (isDQ == -1) {
                isDQindex = 0;
            } else {
                isDQindex = isDQ;
            }
            // The selection is made before the listeners below are attached, so the goods for the
            // initial session are requested explicitly on the next line.
            tabs.getTabAt(isDQindex).select();
            pager.setCurrentItem(isDQindex);
            getUserActivityForHomeMerchantId(dataBeans.getAqzList().get(isDQindex).getId());
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Tab taps only move the pager; the pager listener then syncs the tab strip
                    // and loads the goods.
                    pager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    tabs.setScrollPosition(position, 0, true);
                    // Every page change, whether swiped or caused by a tab tap, reloads the grid
                    // for that session's id.
                    getUserActivityForHomeMerchantId(dataBeans.getAqzList().get(position).getId());
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

        }
    }

    /**
     * Fetches the goods for one session by its id. A non-empty result shows the heading and sets a
     * new two-column grid adapter; an empty or null list hides both. A response that is not
     * successful leaves the current grid as it is.
     */
    private void getUserActivityForHomeMerchantId(int id) {
        OkGo.<ActivityMercant>post(HttpConstant.INSTANCE.getUSER_FOR_MERCHANTID())
                .params("id", id)
                .execute(new JsonCallback<ActivityMercant>() {
                    @Override
                    public void onSuccess(Response<ActivityMercant> response) {
                        if (response.body().isSuccess()) {
                            List<ActivityMercant.DataBean> data = response.body().getData();
                            if (data != null && data.size() > 0) {
                                tvshop.setVisibility(View.VISIBLE);
                                rvMercant.setVisibility(View.VISIBLE);
                                rvMercant.setLayoutManager(new GridLayoutManager(NationalDayActivity.this, 2));
                                rvMercant.setAdapter(baseQuickAdapter = new BaseQuickAdapter<ActivityMercant.DataBean, BaseViewHolder>(R.layout.item_activity_mercant, data) {
                                    @Override
                                    protected void convert(BaseViewHolder helper, ActivityMercant.DataBean item) {
                                        GlideUtils.showImageViewToRound2(NationalDayActivity.this, R.mipmap.ic_launcher, item.getGoodsImg(), helper.getView(R.id.ivLogo), RoundedCornersTransformation.CornerType.TOP, DisplayUtil.dip2px(NationalDayActivity.this, 3));
                                        helper.setText(R.id.tvname, item.getGoodsName());
                                        helper.setText(R.id.tvx, "月销" + item.getSaleNumberOrder());
                                        helper.setText(R.id.tvqs, MathUtil.format(item.getSendingPrice()) + "元起送");
                                        helper.setText(R.id.tvPrice, "¥" + MathUtil.format(item.getGoodsPrice()));
                                        // The old price is shown only when it is higher than the
                                        // current price.
                                        helper.getView(R.id.tvOldPrice).setVisibility(item.getOriginalPrice() > item.getGoodsPrice() ? View.VISIBLE : View.GONE);
                                        helper.setText(R.id.tvOldPrice, "¥" + MathUtil.format(item.getOriginalPrice()));
                                        // Only the first entry of this list is shown; an empty or
                                        // null list hides the label.
                                        if (item.getFullSubMap() != null && item.getFullSubMap().size() > 0) {
                                            helper.getView(R.id.tvcoupon).setVisibility(View.VISIBLE);
                                            helper.setText(R.id.tvcoupon, item.getFullSubMap().get(0));
                                        } else
                                            helper.getView(R.id.tvcoupon).setVisibility(View.GONE);

                                        GlideUtils.showImageViewToRound2(NationalDayActivity.this, R.mipmap.ic_launcher, item.getMerchantLogo(), helper.getView(R.id.slogo), RoundedCornersTransformation.CornerType.ALL, DisplayUtil.dip2px(NationalDayActivity.this, 2));
                                        helper.setText(R.id.tvshopname, item.getName());
                                    }
                                });
                                baseQuickAdapter.setOnItemClickListener((adapter, view, position) -> {
                                    Intent intent = new Intent(NationalDayActivity.this, ShopDetailActivity.class);
                                    // Opens the shop page, passing the item's merchant id, not the
                                    // goods id, under the key "id".
                                    intent.putExtra("id", baseQuickAdapter.getData().get(position).getMerchantId());
                                    startActivity(intent);
                                });
                            } else {
                                tvshop.setVisibility(View.GONE);
                                rvMercant.setVisibility(View.GONE);
                            }
                        }
                    }
                });

    }

    @Override
    protected String initTitle() {
        return "天天领券";
    }

    /**
     * Serves pages from the fragment list and takes the page count from the title array. As a
     * state adapter it may destroy and recreate fragments that fall outside the offscreen limit.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        List<Fragment> mFragments;
        String[] mTitles;

        public ViewPagerAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles) {
            super(fm);
            this.mFragments = fragments;
            this.mTitles = titles;
        }


        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }


        @Override
        public int getCount() {
            return mTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initView, so the event no longer reaches this activity
        // after it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so the reload starts on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityRefresh(ActivityEvent.RefreshData data) {
        getUserActivityForHome();
    }



}
