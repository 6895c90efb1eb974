package com.torbevo.bl.utils

import org.json.JSONObject

/** Receives each websocket message as JSON (MApplication.addMessageListener). */
interface MessageListener {
    /**
     * Called once for each message.
     */
    fun onMessage(msg: JSONObject)
}
