/*
 * Collects the counters and text of one send run and turns them into a single report string.
 * Callers add free text and the names of templates that were not found through the append methods
 * and set the total and sent counts per channel. buildReport then joins all of these with the
 * attached message's text.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.messaging.messenger.MessengerMessage
import com.syvarix.syvarix.model.SmsMessage2

class SendReport {

    var totalCount: Int = 0
    var sentCount: Int = 0
    var period: String = "---/---"
    private var messengerNames: String = ""
    private var smsNames: String = ""
    var smsPatterns: ArrayList<MessageTemplate> = ArrayList()
    var namePatterns: ArrayList<MessageTemplate> = ArrayList()
    var patternIds: ArrayList<String> = ArrayList()
    var finished: Boolean = false
    var note: String? = null
    var paused: Boolean = false
    var page: String = "1"
    private var text: String = ""

    var message:MessengerMessage? = null
    var smsTemplate:SmsMessage2? = null
    var whatsAppTemplate:SmsMessage2? = null

    var smsTotal: Int = 0
    var smsSent:Int = 0

    var whatsAppTotal: Int = 0
    var whatsAppSent:Int = 0

    var viberTotal: Int = 0
    var viberSent:Int = 0


    // accepts the value without storing it
    fun setMessengerNames(messengerNames: String) {
    }

    // accepts the value without storing it
    fun setPatternIdList(patternIdList: ArrayList<String>) {
    }

    // accepts the value without storing it
    fun setVerbose(lastStart: Boolean) {
    }

    /**
     * The first piece is stored as is, and later pieces are joined with a space and a newline, so
     * "a" then "b" gives "a \nb".
     */
    fun appendText(sText: String) {
        if (this.text.isNotEmpty())
            this.text = this.text + " " + "\n" + sText
        else
            this.text = sText
    }

    /**
     * The empty string means that no name has been added yet, so "x" then "y" gives "x, y".
     */
    fun appendMessengerName(sIdPtrn: String) {
        messengerNames = if (messengerNames.isNotEmpty())
            messengerNames + ", " + sIdPtrn
        else
            sIdPtrn
    }


    fun appendSmsName(sIdPtrn: String) {
        smsNames = if (smsNames.isNotEmpty())
            smsNames + ", " + sIdPtrn
        else
            sIdPtrn
    }

    /**
     * Each "templates not found" line appears only when its name list is non-empty. The messenger
     * total comes from sentCount and totalCount, which are separate fields and are not summed from
     * the WhatsApp and Viber counters.
     */
    fun buildReport(): String {
        val messengerPtrns =
            if (messengerNames.isEmpty()) ""
            else "\nНе найдены шаблоны для МЕССЕНДЖЕРОВ по имени: $messengerNames"
        val smsPtrns =
            if (smsNames.isEmpty()) ""
            else "\nНе найдены шаблоны для СМС по имени: $smsNames"
        // This local shadows the field, so this.text below is the appended report text and this
        // value is the message body, or an empty string when there is no message.
        val text =   message?.text ?: ""
        return this.text + messengerPtrns + smsPtrns +
                "\n\n" +
                "Отправлено" +
                "\nМессенджеры всего: $sentCount " + "из " + totalCount +
                "\nWhatsApp: $whatsAppSent из $whatsAppTotal" +
                "\nViber: $viberSent из $viberTotal" +
                "\nSMS:         $smsSent из $smsTotal" +
                "\n\nТекст: " + text
    }
}
