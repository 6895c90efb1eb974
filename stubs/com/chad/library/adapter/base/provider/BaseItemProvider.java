// Stand-in for BaseRecyclerViewAdapterHelper 2.9's com.chad.library.adapter.base.provider.BaseItemProvider: binds
// the rows of one view type of a MultipleItemRvAdapter, from its own layout.
package com.chad.library.adapter.base.provider;

import android.content.Context;

import com.chad.library.adapter.base.BaseViewHolder;

public abstract class BaseItemProvider<T, V extends BaseViewHolder> {
    /** The context of the RecyclerView, set by the adapter before rows are bound. */
    public Context mContext;

    public abstract int viewType();

    public abstract int layout();

    public abstract void convert(V helper, T data, int position);
}
