package com.syvarix.syvarix.messaging.messenger

import com.google.gson.annotations.SerializedName

/**
 * A message a push asks the app to send (the push's "sms" object, filled by Gson).
 */
class MessengerMessage {
    @SerializedName("id")
    var id: Int? = null

    @SerializedName("number")
    var number: String? = null

    @SerializedName("text")
    var text: String? = null

    @SerializedName("messenger_type")
    var messengerType: String? = null

    var messenger_type: String?
        get() = messengerType
        set(value) { messengerType = value }

    val phone: String?
        get() = number
}
