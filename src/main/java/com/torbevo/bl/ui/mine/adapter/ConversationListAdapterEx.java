package com.torbevo.bl.ui.mine.adapter;

import android.content.Context;

import io.rong.imkit.widget.adapter.ConversationListAdapter;

/**
 * The conversation list adapter of MineXxFragment; it carries the listener that is told the
 * unread count of group notices.
 */
public class ConversationListAdapterEx extends ConversationListAdapter {
    /**
     * Null until set; this class only holds the listener.
     */
    private GroupApplyMessageListener groupApplyMessageListener;

    public ConversationListAdapterEx(Context context) {
        super(context);
    }

    public void setGroupApplyMessageListener(GroupApplyMessageListener listener) {
        this.groupApplyMessageListener = listener;
    }

    public interface GroupApplyMessageListener {
        /**
         * num is the unread count of group notices.
         */
        void updateGroupUnReadCount(int num);
    }
}
