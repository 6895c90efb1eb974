/*
 * Caches each child view per id for one row, so repeated binds do not search the tree again. Its
 * setters return the holder so convert can chain them. It keeps the adapter that created it and
 * reads that adapter's OnChildClickListener at click time, so a listener set after binding still
 * gets the clicks.
 */
package com.torbevo.bl.base;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The row holder of BaseAdapter: finds views once and sets them in chained calls.
 */
public class BaseHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();
    private final BaseAdapter<?> adapter;

    public BaseHolder(@NonNull View itemView, BaseAdapter<?> adapter) {
        super(itemView);
        this.adapter = adapter;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            // An id not found in the row is stored as null, so it is looked up again on the next
            // call.
            views.put(id, view);
        }
        // The cast is unchecked: asking for the wrong view type throws ClassCastException where
        // the caller uses the result as that type.
        return (V) view;
    }

    public BaseHolder setText(int id, CharSequence text) {
        this.<TextView>getView(id).setText(text);
        return this;
    }

    public BaseHolder setTextColor(int id, int color) {
        this.<TextView>getView(id).setTextColor(color);
        return this;
    }

    public BaseHolder setVisibility(int id, int visibility) {
        getView(id).setVisibility(visibility);
        return this;
    }

    public BaseHolder setBackgroundColor(int id, int color) {
        getView(id).setBackgroundColor(color);
        return this;
    }

    public BaseHolder setBackgroundRes(int id, int res) {
        getView(id).setBackgroundResource(res);
        return this;
    }

    public BaseHolder setImageRes(int id, int res) {
        this.<ImageView>getView(id).setImageResource(res);
        return this;
    }

    /** A click on this child reaches the adapter's OnChildClickListener with the row position. */
    public BaseHolder addOnChildClickListener(int id) {
        getView(id).setOnClickListener(v -> {
            if (adapter.onChildClickListener != null) {
                adapter.onChildClickListener.click(v, getAdapterPosition());
            }
        });
        return this;
    }
}
