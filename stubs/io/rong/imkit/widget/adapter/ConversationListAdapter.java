// Stand-in for RongCloud IMKit's ConversationListAdapter (io.rong.imkit.widget.adapter, 2.x): a list adapter over
// conversation rows; subclasses override newView and bindView. With no chat service there are no rows.
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.model.UIConversation;

public class ConversationListAdapter extends BaseAdapter {
    private final List<UIConversation> rows = new ArrayList<>();

    /**
     * The context is ignored. Unlike IMKit's adapter, rows can't be added here, so the list always
     * stays empty.
     */
    public ConversationListAdapter(Context context) {
    }

    protected View newView(Context context, int position, ViewGroup group) {
        return new TextView(context);
    }

    protected void bindView(View v, int position, UIConversation data) {
        ((TextView) v).setText(data.getConversationType().getName());
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public UIConversation getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(parent.getContext(), position, parent);
        bindView(view, position, getItem(position));
        return view;
    }
}
