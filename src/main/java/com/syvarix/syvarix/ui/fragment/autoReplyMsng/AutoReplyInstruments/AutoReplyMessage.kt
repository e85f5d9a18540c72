package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField
import io.realm.annotations.Required
import java.util.UUID

/**
 * One auto-reply sent to a contact: the history record (table MDAutoReplyHistoryMsg).
 */
@RealmClass(name = "MDAutoReplyHistoryMsg")
open class AutoReplyMessage : RealmObject() {
    @PrimaryKey
    @Required
    @RealmField(name = "id")
    var uuid: String = UUID.randomUUID().toString()

    var textIncomingMsg: String? = ""

    var textOutMsg: String? = ""

    @RealmField(name = "autoreply_msg_id")
    var autoreplyMsgId: String? = ""

    var nameAdress: String? = null

    var numberAdress: String? = ""

    @RealmField(name = "time_create")
    var timeCreate: Long = 0

    @RealmField(name = "priopitet")
    var priority: Int = 0

    @RealmField(name = "type_usl_autoreply")
    var typeUslAutoreply: Int = 0

    @RealmField(name = "from_pack_name")
    var fromPackName: String? = ""

    @RealmField(name = "bFromGroup")
    var fromGroup: Boolean = false

    var idContact: String? = ""

    @Ignore
    var isCompany: Boolean = false

    @Ignore
    var isKnownContact: Boolean = true

    @Ignore
    var messageId: Long = 0

    var numberAddress: String?
        get() = numberAdress
        set(value) { numberAdress = value }

    var isFromGroup: Boolean
        get() = fromGroup
        @JvmName("setIsFromGroup") set(value) { fromGroup = value }

    val nameNumber: String?
        get() = nameAdress

    val incomingText: String?
        get() = textIncomingMsg

    val outgoingText: String?
        @JvmName("outgoingTextValue") get() = textOutMsg

    fun getOutgoingText(): String? = textOutMsg
}
