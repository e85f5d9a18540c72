/*
 * When a pattern arrives, loads the SMS pattern for the call log item's type and fills the shared
 * message with that call's number, contact name, call id and a category text; load errors go to
 * SendSmsErrorLogger.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.Context
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

class CallLogSmsConsumer(val callLogRef: Ref.ObjectRef<CallLogItem>,
                         val message: SmsMessage2,
                         val text: String,
                         extraRef: Ref.ObjectRef<CallLogItem?>,
                         context: Context) :
        Consumer<SmsPattern> {
    override fun accept(pattern: SmsPattern?) {
        // The item type is read when the load is subscribed, while the other item fields are read
        // later, when the loaded pattern arrives.
        PatternUtil.instance
                .loadPattern(callLogRef.element.type, PatternUtil.PatternType.smsType)
                .subscribe(object : Consumer<SmsPattern?> {
                    override fun accept(t: SmsPattern?) {
                        // A null loaded pattern leaves the message untouched.
                        t?.let {
                            message.tag = callLogRef.element.number
                            message.title = callLogRef.element.contactName
                            message.locale = callLogRef.element.callId


                            // A non-empty text wins; otherwise pattern text "A" with contact text
                            // "B" gives "AB", or just "A" when there is no config.
                            if (text != "") {
                                message.category = text
                            } else {
                                message.category = it.text +
                                        (ConfigUtil.instance.getConfig()?.getContactText(PatternUtil.PatternType.smsType) ?: "")
                            }


                        }
                    }
                }, SendSmsErrorLogger)
    }
}
