// Stand-in for RongCloud IMKit's UIConversation (io.rong.imkit.model, 2.x): one row of the conversation list.
package io.rong.imkit.model;

import io.rong.imlib.model.Conversation;

public class UIConversation {
    public enum UnreadRemindType {
        REMIND_ONLY
    }

    private final Conversation.ConversationType conversationType;
    private UnreadRemindType unreadType;

    public UIConversation(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    /**
     * Stored only. IMKit's class also offers getUnReadType, which this stub lacks.
     */
    public void setUnreadType(UnreadRemindType type) {
        unreadType = type;
    }
}
