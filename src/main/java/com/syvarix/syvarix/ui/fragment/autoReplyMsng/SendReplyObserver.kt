/*
 * Acts on the result of saving a reply. When the save succeeded, it builds a hidden SmsMessage2
 * from the template in qrCodeGenData and the contact of the outer AutoReplySender, then passes it
 * to SendMessengerUtils. When the save failed, it only logs.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.service.SendMessengerUtils
import com.syvarix.syvarix.utils.AutoReplyTemplate
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.TestTags
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

class SendReplyObserver(
    val outer: AutoReplySender,
    val qrCodeGenData: Ref.ObjectRef<AutoReplyTemplate>
) : Consumer<Boolean> {
    override fun accept(itStateSaveUpdateReply: Boolean) {

        AppLog.logger.info(TestTags.ReplyLogTag, " - АвтоОтвет сохранен $itStateSaveUpdateReply- ")
        if (itStateSaveUpdateReply) {
            val smsMessage = SmsMessage2()
            smsMessage.tag = qrCodeGenData.element.text
            // The category is the template's recipient, or a fixed string resource when the
            // recipient is null or empty.
            smsMessage.category = if (qrCodeGenData.element.recipient.isNullOrEmpty()) {
                outer.context.getString(R.string.textout_message_create_reply_company_complete)
            } else {
                qrCodeGenData.element.recipient
            }
            smsMessage.simIndex = MessagesUtil.MessageType.accessor.none
            smsMessage.isHidden = true
            smsMessage.subject = qrCodeGenData.element.sender
            // pendingText carries the template's mode as its toString text.
            smsMessage.pendingText = qrCodeGenData.element.mode.toString()
            // lastError carries the contact's name: the sender name, or the number when a new
            // rule had no name.
            smsMessage.lastError = outer.contact.name

            SendMessengerUtils(outer.context).sendByMessageType(
                smsMessage,
                SendMessengerUtils.SendMode.none
            )
        }
    }
}
