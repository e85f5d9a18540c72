/*
 * Gson model of a chat's history: the count from all_messages_count and the MessageRecord list
 * from last_messages, each null when absent.
 */
package com.syvarix.syvarix.migration.response

import com.google.gson.annotations.SerializedName
import com.syvarix.syvarix.model.MessageRecord

class ChatHistory {
    @SerializedName("all_messages_count")
    private var allMessagesCount: Int? = null
    @SerializedName("last_messages")
    var lastMessages: List<MessageRecord>? = null
        private set

}
