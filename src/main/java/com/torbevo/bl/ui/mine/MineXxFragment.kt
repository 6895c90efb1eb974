package com.torbevo.bl.ui.mine

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.torbevo.bl.ui.mine.adapter.ConversationListAdapterEx
import com.tencent.mmkv.MMKV
import io.rong.imkit.RongIM
import io.rong.imkit.fragment.ConversationListFragment
import io.rong.imkit.widget.adapter.ConversationListAdapter
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

class MineXxFragment : ConversationListFragment() {

    private var conversationListAdapterEx: ConversationListAdapterEx? = null

    private val imToken by lazy { MMKV.defaultMMKV().decodeString("imToken") }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The incorrect-token, database and error callbacks are empty, so in those cases setUri is
        // never called.
        RongIM.connect(imToken, object : RongIMClient.ConnectCallbackEx() {
            override fun onTokenIncorrect() {
            }

            override fun OnDatabaseOpened(code: RongIMClient.DatabaseOpenStatus?) {
            }

            override fun onError(errorCode: RongIMClient.ErrorCode?) {
            }

            override fun onSuccess(token: String?) {
                // The callback can arrive after the fragment has left its activity; it then
                // returns before building the URI, which needs the package name.
                val hostActivity = activity ?: return
                // list only system conversations
                val uri =
                    Uri.parse("rong://" + hostActivity.getApplicationInfo().packageName).buildUpon()
                        .appendPath("conversationlist")
                        .appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false")
                        .appendQueryParameter(Conversation.ConversationType.GROUP.getName(), "false")
                        .appendQueryParameter(Conversation.ConversationType.PUBLIC_SERVICE.getName(), "false")
                        .appendQueryParameter(Conversation.ConversationType.APP_PUBLIC_SERVICE.getName(), "false")
                        .appendQueryParameter(Conversation.ConversationType.SYSTEM.getName(), "true").build()

                setUri(uri)
            }
        })
    }

    override fun onResolveAdapter(context: Context?): ConversationListAdapter {
        // Keeps a single adapter for the fragment's lifetime, so the listener is attached only
        // once.
        if (conversationListAdapterEx == null) {
            conversationListAdapterEx = ConversationListAdapterEx(context)
            conversationListAdapterEx!!.setGroupApplyMessageListener(object : ConversationListAdapterEx.GroupApplyMessageListener {
                override fun updateGroupUnReadCount(num: Int) {
                    updateGroupNotifyUnReadCount(num)
                }
            })
        }
        return conversationListAdapterEx!!
    }

    fun updateGroupNotifyUnReadCount(num: Int) {
    }
}
