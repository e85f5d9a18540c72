package com.syvarix.syvarix.model

import android.app.PendingIntent

/**
 * One SMS as SmsSender hands it to SmsManager: the number, the text parts and one sent and one
 * delivery intent. number, recipient and phoneNumber are the destination.
 */
class SendResult {
    var destination: String? = null
    var parts: ArrayList<String>? = null
    var sentIntents: ArrayList<PendingIntent>? = null
    var deliveryIntents: ArrayList<PendingIntent>? = null

    val number: String? get() = destination
    val recipient: String? get() = destination
    val phoneNumber: String? get() = destination
}
