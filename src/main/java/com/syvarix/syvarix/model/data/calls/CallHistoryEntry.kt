/*
 * Realm-stored call history entry, saved under the class name CallLogCustomRlm with its primary
 * key in column id. Each new object gets a random UUID key and priority 1 in init.
 */
package com.syvarix.syvarix.model.data.calls

import io.realm.RealmObject
import java.util.UUID
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField

@RealmClass(name = "CallLogCustomRlm")
open class CallHistoryEntry : RealmObject() {
    @PrimaryKey
    @RealmField(name = "id")
    private var entryId: String = ""

    private var number: String? = null

    private var name: String? = null

    private var timestamp: Long = 0

    private var priority:Int = 0

    init {
        entryId = UUID.randomUUID().toString()
        priority = 1
    }

}
