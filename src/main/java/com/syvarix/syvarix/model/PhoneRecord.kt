package com.syvarix.syvarix.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import java.util.UUID
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField

/**
 * Realm needs model classes to be open with a no-argument constructor.
 */
@RealmClass(name = "CallPushData")
open class PhoneRecord: RealmObject() {

    /**
     * Every new instance gets a random UUID; there is no SerializedName, so Gson uses the key
     * "id".
     */
    @PrimaryKey
    @RealmField(name = "idString")
    var id: String = UUID.randomUUID().toString()

    @SerializedName("phone")
    var phone = ""

    @SerializedName("date")
    var date: Long = 0L
    @SerializedName("name")
    var name = ""

    /**
     * read and processed have no SerializedName, so Gson still maps them under their field names.
     */
    @RealmField(name = "isCalledByUser")
    var read: Boolean = false
    var processed: Boolean = false

    var note: String? = null

    fun getDateValue(): Long {
        return date
    }

    fun getIdValue(): String {
        return id
    }

    fun getNameValue(): String {
        return name
    }

    fun getPhoneValue(): String {
        return phone
    }

    fun getNoteValue(): String? {
        return note
    }

    fun isReadValue(): Boolean {
        return read
    }

    fun isProcessedValue(): Boolean {
        return processed
    }

    fun setReadValue(b: Boolean) {
        read = b
    }

    fun setDateValue(currentTimeMillis: Long) {
        date = currentTimeMillis
    }

    fun setProcessedValue(b: Boolean) {
        processed = b
    }

    fun setNameValue(data: String) {
        name = data
    }

    fun setPhoneValue(data: String) {
        phone = data
    }

    fun setNoteValue(text: String?) {
        note = text
    }

    // Property forms of the accessors above, as callers use them (JVM names kept apart)
    @get:JvmName("dateValueProp") @set:JvmName("dateValueProp") var dateValue: Long get() = getDateValue(); set(value) { setDateValue(value) }
    @get:JvmName("idValueProp") val idValue: String get() = getIdValue()
    @get:JvmName("nameValueProp") @set:JvmName("nameValueProp") var nameValue: String get() = getNameValue(); set(value) { setNameValue(value) }
    @get:JvmName("phoneValueProp") @set:JvmName("phoneValueProp") var phoneValue: String get() = getPhoneValue(); set(value) { setPhoneValue(value) }
    @get:JvmName("noteValueProp") @set:JvmName("noteValueProp") var noteValue: String? get() = getNoteValue(); set(value) { setNoteValue(value) }
    @get:JvmName("isReadValueProp") @set:JvmName("isReadValueProp") var isReadValue: Boolean get() = isReadValue(); set(value) { setReadValue(value) }
    @get:JvmName("isProcessedValueProp") @set:JvmName("isProcessedValueProp") var isProcessedValue: Boolean get() = isProcessedValue(); set(value) { setProcessedValue(value) }
    @get:JvmName("processedValueProp") @set:JvmName("processedValueProp") var processedValue: Boolean get() = isProcessedValue(); set(value) { setProcessedValue(value) }
}
