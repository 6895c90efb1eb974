/*
 * Gives fragments the same three-step start as BaseActivity: onCreateView inflates
 * initFragmentLayout, then onViewCreated runs initView and then init. Requests added with
 * addDisposable belong to the current view only.
 */
package com.torbevo.bl.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base of the fragments that give their layout, views and data in three steps; requests added
 * with addDisposable end with the view.
 */
public abstract class BaseFragment extends Fragment {
    protected Context mContext;
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Integer layout = initFragmentLayout();
        // A null layout gives no view, and the fragment then does not get onViewCreated, so
        // initView and init do not run.
        return layout == null ? null : inflater.inflate(layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        init();
    }

    protected abstract Integer initFragmentLayout();

    protected abstract void init();

    protected abstract void initView();

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void onDestroyView() {
        disposables.dispose();
        // A disposed CompositeDisposable would dispose anything added to it at once, so a fresh
        // one lets a view created again for the same fragment register new requests.
        disposables = new CompositeDisposable();
        super.onDestroyView();
    }
}
