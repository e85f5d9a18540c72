/*
 * Persists records in the Realm table MDRecNotifyMsg, each keyed by a random UUID string, with a
 * nullable title, a timestamp and an integer position, all read and written through plain get/set
 * methods.
 */
package com.syvarix.syvarix.model

import io.realm.RealmObject
import java.util.UUID
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField

@RealmClass(name = "MDRecNotifyMsg")
open class UuidRecord : RealmObject {

    // unique id
    @PrimaryKey
    @RealmField(name = "id")
    internal var uuid: String

    @RealmField(name = "sHashMessage")
    internal var title: String? = null

    @RealmField(name = "lTimeWhenRec")
    internal var timestamp: Long = 0

    /**
     * Stored in column iTypeMessanger; the constructor replaces this 0 with -1, so a new record
     * reads -1 until setPosition runs.
     */
    @RealmField(name = "iTypeMessanger")
    internal var position: Int = 0

    constructor() {
        uuid = UUID.randomUUID().toString()
        position = -1
    }

    fun getPosition(): Int {
        return position
    }

    fun getTimestamp(): Long {
        return timestamp
    }

    fun getTitle(): String? {
        return title
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    fun setTimestamp(timestamp: Long) {
        this.timestamp = timestamp
    }

    fun setTitle(title: String?) {
        this.title = title
    }
}
