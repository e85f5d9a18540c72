package com.syvarix.syvarix.model

import com.syvarix.syvarix.utils.ChatReaderUtils
import io.realm.RealmList
import io.realm.RealmObject
import java.util.UUID
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField

@RealmClass(name = "DialogChatContacts")
open class MessageBatch
    : RealmObject() {

    @PrimaryKey
    var id: String = UUID.randomUUID().toString()

    var sender: String? = null
    var recipient: String? = null
    var device: String? = null

    @RealmField(name = "reqId")
    var body: String = ""

    var subject: String = ""

    // Stays at -1 until setStatusValue is called.
    private var status: Int = -1

    var lastSentTime: Long = 0

    private var createdTime: Long = 0

    // Each new instance takes its default from ChatReaderUtils.getDefaultValue().
    var filePath: String? = ChatReaderUtils.getDefaultValue()

    @RealmField(name = "rlmlistMessageHash")
    internal var numbers: RealmList<String>? = null

    @RealmField(name = "rlmlistPRMessageHashAndTime")
    internal var items: RealmList<UuidRecord>? = null

    // The list is created on first use. Entries are only appended, so repeated calls with the same
    // position add separate records.
    fun addItem(timestamp: Long, sHashMsg: String, position: Int) {
        if (items == null) {
            items = RealmList()
        }
        val uuidRecord = UuidRecord()
        uuidRecord.setTimestamp(timestamp)
        uuidRecord.setTitle(sHashMsg)
        uuidRecord.setPosition(position)
        items?.add(uuidRecord)
    }

    fun getStatusValue(): Int {
        return status
    }

    fun getLastSentTimeValue(): Long {
        return lastSentTime
    }

    /**
     * Returns the subject.
     */
    fun getBodyValue(): String {
        return subject
    }

    fun getItemsValue(): RealmList<UuidRecord>? {
        return items
    }

    fun setSenderValue(data: String?) {
        sender = data
    }

    fun setRecipientValue(data: String?) {
        recipient = data
    }

    fun setBodyValue(text: String) {
        body = text
    }

    fun setSubjectValue(title: String) {
        subject = title
    }

    fun setFilePathValue(path: String?) {
        filePath = path
    }

    fun setDeviceValue(ownerId: String?) {
        device = ownerId
    }

    fun setStatusValue(smsState: Int) {
        status = smsState
    }

    fun setLastSentTimeValue(timeMs: Long) {
        lastSentTime = timeMs
    }

    // Property forms of the accessors above, as callers use them (JVM names kept apart)
    @get:JvmName("statusValueProp") @set:JvmName("statusValueProp") var statusValue: Int get() = getStatusValue(); set(value) { setStatusValue(value) }
    @get:JvmName("lastSentTimeValueProp") @set:JvmName("lastSentTimeValueProp") var lastSentTimeValue: Long get() = getLastSentTimeValue(); set(value) { setLastSentTimeValue(value) }
    @get:JvmName("bodyValueProp") @set:JvmName("bodyValueProp") var bodyValue: String get() = getBodyValue(); set(value) { setBodyValue(value) }
    @get:JvmName("itemsValueProp") val itemsValue: RealmList<UuidRecord>? get() = getItemsValue()
    @get:JvmName("senderValueProp") @set:JvmName("senderValueProp") var senderValue: String? get() = sender; set(value) { setSenderValue(value) }
    @get:JvmName("recipientValueProp") @set:JvmName("recipientValueProp") var recipientValue: String? get() = recipient; set(value) { setRecipientValue(value) }
    @get:JvmName("deviceValueProp") @set:JvmName("deviceValueProp") var deviceValue: String? get() = device; set(value) { setDeviceValue(value) }
    @get:JvmName("filePathValueProp") @set:JvmName("filePathValueProp") var filePathValue: String? get() = filePath; set(value) { setFilePathValue(value) }
    @get:JvmName("subjectValueProp") @set:JvmName("subjectValueProp") var subjectValue: String get() = subject; set(value) { setSubjectValue(value) }
}
