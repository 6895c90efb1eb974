/*
 * Searches nearby shops by name and shows the results in a paged list with pull-to-refresh. Typing
 * and the search button both set the keywords and call onRefresh, which clears the list, goes back
 * to page one and bumps searchGeneration before getData posts the query; onLoadMore only moves to
 * the next page. getData records the keywords and generation at send time so that late replies
 * from a replaced search are dropped, and pages that arrive are appended to the adapter. Tapping a
 * result opens the shop detail screen, or the login screen when no user id is stored.
 */
package com.torbevo.bl.ui.nearby;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torbevo.bl.R;
import com.torbevo.bl.application.MApplication;
import com.torbevo.bl.base.BaseBackActivity;
import com.torbevo.bl.base.http.JsonCallback;
import com.torbevo.bl.beans.nearby.NearbySearchBean;
import com.torbevo.bl.constant.HttpConstant;
import com.torbevo.bl.ui.LoginActivity;
import com.torbevo.bl.ui.ShopDetailActivity;
import com.torbevo.bl.ui.nearby.adapter.NearbySearchAdapter;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;

public class NearbySearchActivity extends BaseBackActivity implements OnLoadMoreListener, OnRefreshListener, View.OnClickListener {

    private EditText etKeywords;
    private TextView tvEmpty;
    private SmartRefreshLayout srlSearch;
    private RecyclerView rvSearch;
    private NearbySearchAdapter mAdapter;
    private byte pageSize = 10;
    /**
     * This is the page sent as "current". onRefresh resets it to 1, onLoadMore raises it, and
     * onError lowers it again after a failed load.
     */
    private byte pageIndex = 1;
    private String keywords;
    /**
     * Counts search restarts. Each onRefresh increments it, and a reply is used only if its
     * recorded value still matches.
     */
    private int searchGeneration;

    @Override
    protected Integer initLayout() {
        return R.layout.nearby_search_activity;
    }

    @Override
    protected String initTitle() {
        return null;
    }

    @Override
    protected void initView() {
        etKeywords = (EditText) findViewById(R.id.et_keywords);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        srlSearch = (SmartRefreshLayout) findViewById(R.id.srl_search);
        rvSearch = (RecyclerView) findViewById(R.id.rv_search);
        findViewById(R.id.tv_search).setOnClickListener(this);
        findViewById(R.id.iv_searchClear).setOnClickListener(this);
    }

    @Override
    protected void init() {
        srlSearch.setOnRefreshListener(this);
        srlSearch.setOnLoadMoreListener(this);
        rvSearch.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new NearbySearchAdapter(mContext, new ArrayList<>());
        rvSearch.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(position -> {
            // A missing or empty stored userId counts as logged out.
            if (TextUtils.isEmpty(MMKV.defaultMMKV().decodeString("userId"))) {
                startActivity(new Intent(mContext, LoginActivity.class));
            } else {
                Intent intent = new Intent(mContext, ShopDetailActivity.class);
                intent.putExtra("id", mAdapter.getItem(position).getMerchantId());
                startActivity(intent);
            }
        });
        etKeywords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke restarts from page one; typing quickly fires one request per
                // change, and only replies for the current search are appended.
                keywords = s.toString().trim();
                mAdapter.setKeywords(keywords);
                if (TextUtils.isEmpty(keywords))
                    mAdapter.clear();
                else
                    onRefresh(srlSearch);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        // The spinner stops after a fixed 1200 ms whether or not the request has come back.
        refreshLayout.finishLoadMore(1200);
        pageIndex++;
        getData();
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // The list is cleared before the request goes out. Bumping the generation makes replies
        // still in flight from the previous search be ignored.
        mAdapter.clear();
        refreshLayout.finishRefresh(1200);
        pageIndex = 1;
        searchGeneration++;
        getData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_searchClear:
                // setText fires onTextChanged with empty keywords, and that handler clears the
                // list.
                etKeywords.setText("");
                break;
            case R.id.tv_search:
                // This repeats the text-watcher logic. With unchanged non-empty text it still
                // starts a fresh page-one search.
                keywords = etKeywords.getText().toString().trim();
                mAdapter.setKeywords(keywords);
                if (TextUtils.isEmpty(keywords))
                    mAdapter.clear();
                else
                    onRefresh(srlSearch);
                break;
        }
    }

    private void getData() {
        // Snapshots compared in onSuccess and onError. At this point the "name" param sends the
        // same keywords value.
        final String requestKeywords = keywords;
        final int requestGeneration = searchGeneration;
        OkGo.<NearbySearchBean>post(HttpConstant.INSTANCE.getSEARCH_BUSINESS())
                .params("current", pageIndex)
                .params("latitude", MApplication.Companion.getNearbyLat() < 0.1 ? MApplication.Companion.getLat() : MApplication.Companion.getNearbyLat())
                .params("longitude", MApplication.Companion.getNearbyLng() < 0.1 ? MApplication.Companion.getLng() : MApplication.Companion.getNearbyLng())
                .params("name", keywords)
                .params("size", pageSize)
                .execute(new JsonCallback<NearbySearchBean>() {
                    @Override
                    public void onSuccess(Response<NearbySearchBean> response) {
                        // Example: a search for "ca" goes out at generation 3, then typing "caf"
                        // moves it to 4, so the "ca" reply is dropped. Clearing the text changes
                        // keywords to "" without bumping the generation, so the keyword check
                        // drops that reply too.
                        if (requestGeneration != searchGeneration || !TextUtils.equals(requestKeywords, keywords))
                            return;
                        if (response.body().isSuccess()) {
                            // Pages are appended, so page 2 adds to page 1 rather than replacing
                            // it. A reply marked unsuccessful leaves both the list and the empty
                            // text unchanged.
                            mAdapter.LoadMore(response.body().getData());
                            // The "none found" text depends on the whole list, not on this page. A
                            // load-more that returns nothing after earlier results keeps the text
                            // blank.
                            if (mAdapter.getData().size() == 0)
                                tvEmpty.setText("没有找到相关店铺");
                            else
                                tvEmpty.setText("");
                        }
                    }

                    @Override
                    public void onError(Response<NearbySearchBean> response) {
                        super.onError(response);
                        // This undoes onLoadMore's increment so the next load-more asks for the
                        // same page again. It applies only to the current search and never drops
                        // below page 1.
                        if (requestGeneration == searchGeneration && pageIndex > 1) pageIndex--;
                    }
                });
    }
}
