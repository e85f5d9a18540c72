/*
 * Gson holder whose only field, autoReplies, is written under the key autoreplys and starts as an
 * empty string.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.ImportExportAutoReply

import com.google.gson.annotations.SerializedName
import java.util.UUID

class AutoReplyExport {

    @SerializedName("autoreplys")
    private var autoReplies: String = ""
    init {
        val id = UUID.randomUUID().toString()
    }
}
