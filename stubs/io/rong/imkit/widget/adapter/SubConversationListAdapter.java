// Stand-in for RongCloud IMKit's SubConversationListAdapter (io.rong.imkit.widget.adapter, 2.x): the adapter of an
// aggregated conversation list, a ConversationListAdapter.
package io.rong.imkit.widget.adapter;

import android.content.Context;

public class SubConversationListAdapter extends ConversationListAdapter {
    public SubConversationListAdapter(Context context) {
        super(context);
    }
}
