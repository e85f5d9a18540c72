package com.syvarix.syvarix.messaging.messenger

import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField
import io.realm.annotations.Required
import java.util.UUID

/**
 * A stored push message and its send history (table AmoSmsSaved). setId takes the push's id, which
 * the queries look up as "pushId"; setPhone takes the hash of text and number ("hashmash").
 */
@RealmClass(name = "AmoSmsSaved")
open class MessengerRecord : RealmObject() {
    @PrimaryKey
    @Required
    private var id: String = UUID.randomUUID().toString()

    var number: String? = null

    @RealmField(name = "text")
    var message: String? = null

    private var hashmash: String? = null

    @RealmField(name = "created")
    var timestamp: Long = System.currentTimeMillis()

    private var pushId: String? = ""

    @RealmField(name = "fromPush")
    var note: String? = null

    var messenger_type: String? = null

    @RealmField(name = "plannedTime")
    var startTime: Long? = 0L

    @RealmField(name = "sendTime")
    var endTime: Long? = 0L

    @RealmField(name = "statusCode")
    var status: Int = 0

    @RealmField(name = "statusCodeHistory")
    var label: String? = ""

    // Shows or hides the status history in the list.
    @Ignore
    var isRead: Boolean = false

    val phone: String?
        get() = number

    val contact: String?
        get() = hashmash

    fun setId(id: String) {
        pushId = id
    }

    fun setPhone(hash: String) {
        hashmash = hash
    }
}
