/*
 * Binds a list to RecyclerView rows. onCreateViewHolder inflates the subclass's layout for the
 * view type into a BaseHolder tied to this adapter, and onBindViewHolder sets the row click and
 * passes the item to convert. mDatas is shared by the getters and the change methods, and each
 * change redraws every row with notifyDataSetChanged. Child clicks reach onChildClickListener
 * through the holder.
 */
package com.torbevo.bl.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list: subclasses give the layout per view type and bind each item.
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseHolder> {

    public interface OnItemClickListener {
        void click(int position);
    }

    public interface OnChildClickListener {
        void click(View view, int position);
    }

    protected Context mContext;
    protected List<T> mDatas;
    protected OnItemClickListener onItemClickListener;
    protected OnChildClickListener onChildClickListener;

    public BaseAdapter(Context context, List<T> datas) {
        mContext = context;
        // Null becomes an empty list; otherwise the caller's list itself is kept, so LoadMore and
        // clear also change that list, unlike setNewData, which copies.
        mDatas = datas == null ? new ArrayList<T>() : datas;
    }

    protected abstract Integer initLayout(int viewType);

    protected abstract void convert(BaseHolder holder, T item, int position);

    @NonNull
    @Override
    public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(initLayout(viewType), parent, false);
        return new BaseHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseHolder holder, int position) {
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time, so a row moved since binding reports its current
            // place.
            if (onItemClickListener != null) onItemClickListener.click(holder.getAdapterPosition());
        });
        convert(holder, mDatas.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public T getItem(int position) {
        return mDatas.get(position);
    }

    public List<T> getData() {
        return mDatas;
    }

    public void setNewData(List<T> data) {
        mDatas = data == null ? new ArrayList<T>() : new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public void LoadMore(List<T> data) {
        // A null page leaves the data as it is but still redraws every row.
        if (data != null) mDatas.addAll(data);
        notifyDataSetChanged();
    }

    public void clear() {
        mDatas.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnChildClickListener(OnChildClickListener listener) {
        onChildClickListener = listener;
    }
}
