/*
 * Adjusts how the IM kit's sub-conversation list shows unread state: before each row is bound, a
 * discussion conversation is switched to remind-only unread display, and the base adapter then
 * does the binding. newView passes straight through to the base adapter.
 */
package com.torbevo.bl.ui.mine.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.adapter.SubConversationListAdapter;
import io.rong.imlib.model.Conversation;

public class SubConversationListAdapterEx extends SubConversationListAdapter {
    public SubConversationListAdapterEx(Context context) {
        super(context);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup group) {

        return super.newView(context, position, group);
    }

    @Override
    protected void bindView(View v, int position, UIConversation data) {
        // This must run before super.bindView so the base class draws the row with the new unread
        // type; the change is made on the UIConversation object itself.
        if (data.getConversationType().equals(Conversation.ConversationType.DISCUSSION))
            data.setUnreadType(UIConversation.UnreadRemindType.REMIND_ONLY);
        super.bindView(v, position, data);
    }
}
