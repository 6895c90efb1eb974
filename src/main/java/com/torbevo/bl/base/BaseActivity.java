package com.torbevo.bl.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base of the screens that give their layout, views and data in three steps; requests added with
 * addDisposable end with the screen.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected Context mContext;
    protected Activity mActivity;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setLayout, so the hooks below can already use them.
        mContext = this;
        mActivity = this;
        // The order is fixed: layout, setAfterContent, initView finding its views, then init
        // loading data.
        setLayout(initLayout());
        setAfterContent(savedInstanceState);
        initView();
        init();
    }

    /**
     * A null layout leaves the content unset for the subclass to fill.
     */
    protected void setLayout(Integer layout) {
        if (layout != null) setContentView(layout);
    }

    /** Runs right after the layout is set, before initView (e.g. a MapView's onCreate). */
    protected void setAfterContent(Bundle savedInstanceState) {
    }

    protected void closeActivity() {
        finish();
    }

    protected String initTitle() {
        return null;
    }

    protected abstract Integer initLayout();

    protected abstract void initView();

    protected abstract void init();

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    protected void onDestroy() {
        // Stops pending requests before the screen is torn down; a disposed container disposes
        // anything added later at once.
        disposables.dispose();
        super.onDestroy();
    }
}
