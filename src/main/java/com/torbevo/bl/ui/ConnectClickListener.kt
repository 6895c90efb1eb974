/*
 * Reads the activity's shop on each click, connects with the activity's token, and starts the chat
 * only from the success callback.
 */
package com.torbevo.bl.ui

import android.view.View

import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

// Connects to the IM service and opens a private chat with the current shop.
internal class ConnectClickListener constructor(private val activity: ShopDetailActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        // With no shop loaded, the click does nothing.
        activity.mShop?.let { shop ->
            RongIM.connect(activity.imToken, object : RongIMClient.ConnectCallbackEx() {
                override fun OnDatabaseOpened(p0: RongIMClient.DatabaseOpenStatus?) {}

                override fun onSuccess(p0: String?) {
                    // The shop's id is the chat target and its name is the title.
                    RongIM.getInstance().startConversation(activity, Conversation.ConversationType.PRIVATE, shop.id, shop.name)
                }

                override fun onTokenIncorrect() {}

                override fun onError(p0: RongIMClient.ErrorCode?) {}

            })
        }
    }

}
