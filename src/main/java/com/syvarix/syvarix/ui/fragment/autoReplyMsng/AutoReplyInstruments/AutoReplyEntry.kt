/*
 * Holds one reply variant text, the id of the auto-reply it belongs to and the id of a previous
 * auto-reply. Realm stores it under the name given in @RealmClass, and Gson reads and writes it
 * through the @SerializedName keys.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.RealmClass
import io.realm.annotations.Ignore
import java.util.UUID

@RealmClass(name = "MDRMVariantsRelpy")
open class AutoReplyEntry : RealmObject() {
    @SerializedName("id")
    var uuid: String
        private set

    @SerializedName("sVarText")
    var varText: String? = null

    @SerializedName("sIdMDAutoReply")
    var autoReplyId: String? = null

    @SerializedName("sIdMDAutoReplyPrevious")
    private var previousAutoReplyId: String? = null

    /** Not stored in Realm. */
    @Ignore
    var priority: Int

    /** Not stored in Realm. */
    @Ignore
    var enabled: Boolean

    init {
        // Each new instance gets a fresh random UUID; the setter is private, so outside code can
        // read the id but not replace it.
        uuid = UUID.randomUUID().toString()
        // These defaults of 1 and true live only in memory, because both fields are @Ignore.
        priority = 1
        enabled = true
    }
}
