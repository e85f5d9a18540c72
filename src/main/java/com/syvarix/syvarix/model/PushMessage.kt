/*
 * Describes the payload of a push message as Gson reads it from JSON: each property maps to one
 * key and stays null when that key is absent. Besides plain strings and numbers, it can carry
 * nested objects: a subscription record, a messenger message, a chat history or a phone record.
 */
package com.syvarix.syvarix.model

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.migration.response.ChatHistory
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2

class PushMessage {
    @com.google.gson.annotations.SerializedName("whatsapp")
    val whatsapp: String? = null

    @com.google.gson.annotations.SerializedName("number")
    val number: String? = null

    @com.google.gson.annotations.SerializedName("messenger_type")
    val messengerType: String? = null

    @com.google.gson.annotations.SerializedName("messenger_text")
    val messengerText: String? = null

    @com.google.gson.annotations.SerializedName("data")
    val data: SubscriptionInfo2? = null

    @com.google.gson.annotations.SerializedName("sms")
    val sms: MessengerMessage? = null

    @com.google.gson.annotations.SerializedName("message")
    val message: String? = null

    @com.google.gson.annotations.SerializedName("action")
    val action: String? = null

    @com.google.gson.annotations.SerializedName("title")
    val title: String? = null

    @com.google.gson.annotations.SerializedName("url")
    val url: String? = null

    /**
     * A nullable Int keeps a missing type key distinguishable from a sent 0.
     */
    @com.google.gson.annotations.SerializedName("type")
    val type: Int? = null

    @com.google.gson.annotations.SerializedName("push_id")
    val pushId : Int? = null

    @com.google.gson.annotations.SerializedName("chat")
    val chat : ChatHistory? = null

    @com.google.gson.annotations.SerializedName("call_push")
    val callPush : PhoneRecord? = null
}
