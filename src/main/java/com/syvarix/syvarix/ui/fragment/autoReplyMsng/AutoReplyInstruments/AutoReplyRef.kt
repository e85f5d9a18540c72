/*
 * Realm object that pairs its own random UUID with a single auto-reply id, which Gson reads and
 * writes under the sIdAutoRep key.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.RealmClass
import java.util.UUID

@RealmClass(name = "RealmModelStrTest")
open class AutoReplyRef : RealmObject()
{
    @SerializedName("id")
    private var uuid: String

    @SerializedName("sIdAutoRep")
    var autoReplyId: String?=null

    init {
        uuid = UUID.randomUUID().toString()
    }
}
