/*
 * Turns the (state, stored rule) pair from the previous stage into the rule that later stages
 * check, filling it from the current message held in the runner's msgReplyA. A stored rule is
 * changed in place and returned. When there is none, a new AutoReplyRule is built from the message
 * instead. The Int state in the pair is never read, and the result is never null, so the next
 * filter always receives a rule.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Function
import org.joda.time.DateTime

class ContactInfoMapper(private val runner: AutoReplyRunner) : Function<Pair<Int, AutoReplyRule?>, AutoReplyRule> {
    override fun apply(pairStateAndContact: Pair<Int, AutoReplyRule?>): AutoReplyRule {
        return toContactInfo(pairStateAndContact)
    }

    /**
     * Every field is read from runner.msgReplyA.element, so this throws if that element is null.
     */
    private fun toContactInfo(pairStateAndContact: Pair<Int, AutoReplyRule?>): AutoReplyRule {
        var mdContactInfo = pairStateAndContact.second
        AppLog.logger.info(AutoReplyMsgUtils.tag, " - map - mdContactInfo in and out - ")
        // For a stored rule, the incoming text, sending app and group flag are overwritten on every
        // message. name and number change only when the name or number differs from the stored
        // ones.
        if (mdContactInfo != null) {
            AppLog.logger.info("TAG_TEST_NUM_CHAT", " - get MDContactInfo - number = " + mdContactInfo.number)
            mdContactInfo.newIncomingText = runner.msgReplyA.element!!.textIncomingMsg
            // Kotlin's and evaluates both comparisons without short-circuiting. If either one
            // differs, both fields are copied. For example, a message with the same number but a
            // changed name still rewrites both name and number.
            if ((mdContactInfo.name == runner.msgReplyA.element!!.nameAdress)
                and (mdContactInfo.number == runner.msgReplyA.element!!.numberAdress)
            ) {
                AppLog.logger.info(AutoReplyMsgUtils.tag, " - Данные НЕ изменились НомерИмя - ")
            } else {
                mdContactInfo.name = runner.msgReplyA.element!!.nameAdress
                mdContactInfo.number = runner.msgReplyA.element!!.numberAdress
                AppLog.logger.info(AutoReplyMsgUtils.tag, " - Данные изменились Номер Имя - ")
            }
            AppLog.logger.info(AutoReplyMsgUtils.tag, " - map - mdContactInfo in and out 2 - ")

            AppLog.logger.info(
                AutoReplyMsgUtils.tag,
                " ------ getContactAutoReply -  contact.lastpackName = " + mdContactInfo.lastPackName + " - msgReplyA.from_pack_name " + runner.msgReplyA.element!!.fromPackName + " - "
            )
            // lastPackName always takes the sending app's package, and the log lines on either
            // side show the old and the new value.
            mdContactInfo.lastPackName = runner.msgReplyA.element!!.fromPackName
            AppLog.logger.info(
                AutoReplyMsgUtils.tag,
                " ------ getContactAutoReply -  contact.lastpackName = " + mdContactInfo.lastPackName + " - msgReplyA.from_pack_name " + runner.msgReplyA.element!!.fromPackName + " - "
            )
            // isGroup comes from the message's isCompany flag, in this branch and in the new-rule
            // branch alike.
            mdContactInfo.isGroup = runner.msgReplyA.element!!.isCompany

        } else {
            // With no stored rule a fresh one is built. The name falls back to the number when
            // the name is null. lastMsgTime is set to now, the time the message came.
            val newContact = AutoReplyRule()
            newContact.newIncomingText = runner.msgReplyA.element!!.textIncomingMsg
            // For example, if nameAdress is null and numberAdress is "+100", the new rule's name
            // becomes "+100".
            newContact.name = runner.msgReplyA.element!!.nameAdress ?: runner.msgReplyA.element!!.numberAdress
            newContact.number = runner.msgReplyA.element!!.numberAdress
            newContact.isContactSaved = runner.msgReplyA.element!!.fromGroup
            newContact.lastMsgTime = DateTime.now().millis
            newContact.lastPackName = runner.msgReplyA.element!!.fromPackName
            newContact.isGroup = runner.msgReplyA.element!!.isCompany
            mdContactInfo = newContact

            AppLog.logger.info(
                "TAG_TEST_NUM_CHAT",
                " - get MDContactInfo null - create new - number = " + pairStateAndContact.second?.number
            )

            AppLog.logger.info(
                AutoReplyMsgUtils.tag,
                " ------ getContactAutoReply null create new -  newContact.lastpackName = " + mdContactInfo.lastPackName + " - msgReplyA.from_pack_name " + runner.msgReplyA.element!!.fromPackName + " - newContact.new_incoming_text = " + mdContactInfo.newIncomingText + " - "
            )
            AppLog.logger.info(AutoReplyMsgUtils.tag, " - map - mdContactInfo in and out 2- ")
        }
        // This is either the updated stored rule or the newly built one.
        return mdContactInfo
    }
}
