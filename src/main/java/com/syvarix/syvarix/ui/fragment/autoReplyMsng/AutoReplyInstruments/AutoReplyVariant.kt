/*
 * Realm object with a variant text and current and previous auto-reply ids, keyed by a random UUID
 * made at construction.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

import io.realm.RealmObject
import java.util.UUID

open class AutoReplyVariant : RealmObject() {
    private var uuid: String
    var varText: String? = null
    var autoReplyId: String? = null
    var previousAutoReplyId: String? = null

    init {
        uuid = UUID.randomUUID().toString()
    }
}
