package com.syvarix.syvarix.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField

@RealmClass(name = "ChatMsg")
open class MessageRecord: RealmObject() {

    @SerializedName("id")
    @PrimaryKey
    var id = 0

    @SerializedName("previous_message_id")
    var previousMessageId = 0

    @SerializedName("type")
    @RealmField(name = "typeRealm")
    var type = 0

    /**
     * The JSON key "long" holds this timestamp. DeviceData uses the same key for longitude.
     */
    @SerializedName("long")
    @RealmField(name = "longRealm")
    var timestamp: Long = 0

    /**
     * Defaults to "", but an explicit JSON null can set it to null.
     */
    @SerializedName("message")
    var message: String? = ""

    fun getIdValue(): Int {
        return id
    }

    fun getTimestampValue(): Long {
        return timestamp
    }

    fun getMessageValue(): String? {
        return message
    }

    fun getPreviousMessageIdValue(): Int {
        return previousMessageId
    }

    fun getTypeValue(): Int {
        return type
    }

    // Property forms of the accessors above, as callers use them (JVM names kept apart)
    @get:JvmName("idValueProp") val idValue: Int get() = getIdValue()
    @get:JvmName("previousMessageIdValueProp") val previousMessageIdValue: Int get() = getPreviousMessageIdValue()
}
