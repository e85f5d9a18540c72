package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

import com.google.gson.annotations.SerializedName
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyOptions
import com.syvarix.syvarix.utils.AutoReplyTemplate

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore

import java.util.UUID

open class AutoReplyRule : RealmObject() {
    /**
     * Every new instance gets a fresh random UUID unless one is assigned.
     */
    var id: String = UUID.randomUUID().toString()
    var name: String? = null
    var replyText: String? = null
    var keyword: String? = null
    var limitText: String? = null
    var noVariantsText: String? = null
    var repeatText: String? = null
    var groupName: String? = null
    var incomingText: String? = null
    var outgoingText: String? = null
    var subjectText: String? = null
    var headerText: String? = null
    var footerText: String? = null
    var ignoreTag: String? = null

    // сеттер не изменяет значение
    var replyType: Int = -1
        set(value) {}
    var sendCondition: Int = MultiReplyOptions.typeNothing
    var priority: Int = 0

    /**
     * Gson reads and writes the annotated key, not the property name. Renaming the property is
     * harmless, but changing the annotation breaks existing JSON.
     */
    @SerializedName("toDayIsSend")
    var sendCountToday: Int = 0
    @SerializedName("lLastTimeSendForLimit")
    var lastSendTime: Long = 0
    @SerializedName("iCountVarrianNotCorrect")
    var variantNotCorrectCount: Int = 0
    @SerializedName("mdVariantNotCorLimit")
    var limitSettings: AutoReplyLimitSettings? = AutoReplyLimitSettings()

    var createTime: Long = 0
    var updateTime: Long = 0
    var messageId: Long = 0
    var sentCount: Long = 0
    var timeToLive: Long = 0

    var hasFile: Boolean = false
    var locked: Boolean = false
    var enabled: Boolean = false
    var notify: Boolean = false
    var notifyOnSend: Boolean = false
    var readReceipt: Boolean = false

    var messages: RealmList<SmsMessage2>? = null
    var ignoreNumbers: RealmList<String>? = null
    var ignoreContacts: RealmList<String>? = null
    var allowedNumbers: RealmList<String>? = null
    var excludedNumbers: RealmList<String>? = null
    var variant: AutoReplyVariant? = null

    @Ignore
    var tagName: String? = null
    @Ignore
    var pendingText: String? = null
    @Ignore
    var flag: Boolean = false
    @Ignore
    var countNumber: Int = 0
    @Ignore
    var template: AutoReplyTemplate? = null
    @Ignore
    var linkedRules: List<AutoReplyRule2>? = null
    @Ignore
    var parentRule: AutoReplyRule2? = null
}
