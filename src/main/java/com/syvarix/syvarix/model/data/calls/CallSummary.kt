/*
 * Realm-stored call event under the class name CallEvent, whose private fields map to the columns
 * id, status, info and time. The public summaryKey, count and note properties pass through to the
 * first three.
 */
package com.syvarix.syvarix.model.data.calls

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField

@RealmClass(name = "CallEvent")
open class CallSummary : RealmObject() {
    @PrimaryKey
    @RealmField(name = "id")
    private var summaryKeyValue: String = ""

    @RealmField(name = "status")
    private var countValue: Int = 0

    @RealmField(name = "info")
    private var noteValue: String? = null

    @RealmField(name = "time")
    private var timestamp: Long = 0

    /**
     * These properties read and write the private fields. The timestamp has no accessor.
     */
    var summaryKey: String
        get() = summaryKeyValue
        set(value) { summaryKeyValue = value }

    var count: Int
        get() = countValue
        set(value) { countValue = value }

    var note: String?
        get() = noteValue
        set(value) { noteValue = value }

    /**
     * The key starts as the string "0", so objects saved without setting summaryKey share that
     * primary key value.
     */
    init {
        summaryKeyValue = "0"
    }

}
