package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import java.util.UUID

open class AutoReplyRef : RealmObject()
{
    /**
     * Each instance gets its own random id, serialized under the JSON key "id".
     */
    @SerializedName("id")
    private var uuid: String

    @SerializedName("sIdAutoRep")
    var autoReplyId: String?=null

    init {
        uuid = UUID.randomUUID().toString()
    }
}
