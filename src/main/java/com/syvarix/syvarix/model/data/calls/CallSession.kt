/*
 * Realm-stored call session, saved under the class name ContactCardCall with its primary key in
 * column id. It links to CallHistoryEntry objects through the list stored as rlmlistCallHistory
 * and carries string lists for tags and keywords. In init each new object gets a random UUID key,
 * count 1, creation and update times of now in epoch milliseconds, and priority DEFAULT_LIMIT.
 */
package com.syvarix.syvarix.model.data.calls

import io.realm.RealmList
import io.realm.RealmObject
import java.util.UUID
import org.joda.time.DateTime
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField

/**
 * журнал звонков
 */
@RealmClass(name = "ContactCardCall")
open class CallSession : RealmObject() {
    @PrimaryKey
    @RealmField(name = "id")
    private var sessionId: String = ""

    private var phone: String? = null
    private var text: String? = null
    private var label: String? = null
    private var startedAt: Long = 0
    private var count: Int = 0

    /**
     * The lists stay null until they are set, so readers of the lists must handle null.
     */
    @RealmField(name = "rlmlistCallHistory")
    private var entries: RealmList<CallHistoryEntry>? = null

    private var tags: RealmList<String>? = null

    private var keywords: RealmList<String>? = null

    private var active: Boolean = false

    private var pinned: Boolean = false

    private var createdAt: Long = 0

    private var updatedAt: Long = 0

    private var priority: Int = 0

    init {
        // A fresh key per constructed object, so each new session has a distinct primary key
        // before it is saved.
        sessionId = UUID.randomUUID().toString()
        count = 1
        createdAt = DateTime.now().millis
        updatedAt = DateTime.now().millis
        priority = DEFAULT_LIMIT
    }

    companion object { private const val DEFAULT_LIMIT = 23 }

}
