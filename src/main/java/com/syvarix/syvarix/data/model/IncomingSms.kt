package com.syvarix.syvarix.data.model

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import org.joda.time.DateTime

/**
 * An SMS a push asks the app to send, as OneSignalPush hands it to WorkManagerOneSignalRec: the
 * push's number (also as the name) and text, marked as coming from a push, with the integration
 * id as message id and as the id of its history record.
 */
class IncomingSms(amoSms: MessengerMessage, integrationId: String) {
    val number: String = amoSms.number ?: ""
    val name: String = amoSms.number ?: ""
    val text: String = amoSms.text ?: ""
    val id: String = integrationId
    val callId: String = ""
    val fromSim: String = ""
    val fromPush: Boolean = true
    val fromPushNew: Boolean = true
    val created: Long = DateTime.now().millis
    val typeIncPush: Int = -4
    val recordId: String = integrationId
}
