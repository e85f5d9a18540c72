/*
 * Gson response model holding a status string and the nested ChatHistory read from chat.
 */
package com.syvarix.syvarix.migration.response

import com.google.gson.annotations.SerializedName

class ChatResponse {
    @SerializedName("status")
    private var status: String? = null

    @SerializedName("chat")
    var chat: ChatHistory? = null
        private set

}
