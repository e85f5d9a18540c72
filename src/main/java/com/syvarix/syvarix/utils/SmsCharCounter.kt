package com.syvarix.syvarix.utils

import android.telephony.SmsMessage

/**
 * How many SMS a text takes, as the phone splits it.
 */
class SmsCharCounter {
    fun countParts(text: String): Int = SmsMessage.calculateLength(text, false)[0]

    fun countSms(text: String): Int = countParts(text)
}
