/*
 * Picks which reply an auto-reply rule should act on and passes it to AutoReplyMsgUtils, changing
 * the same rule in place and returning it. When the rule has a non-blank main-level company sid,
 * the current template is checked against the rule's waitingRepIds. Otherwise the template is
 * applied directly. Navigation types 1 and 2 walk the rule's stackIds back one step or to its
 * first entry, look up the target with findReplyById, and fall back to a placeholder reply built
 * from string resources when they cannot. Cases with no match go to handleReply. At the end, the
 * current repTemp's multiLevelAction is copied onto the rule, as ActionEditNormalizer also does.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.content.Context
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.utils.AppLog
import io.realm.RealmList

/**
 * The utils helper does all applying, looking up and handling of replies. The Context is used only
 * to read placeholder texts from string resources. The class keeps no state between calls.
 */
class ReplyCandidateResolver(
    private val utils: AutoReplyMsgUtils,
    private val context: Context
) {

    /**
     * The result is always pair.first itself. A null pair.second means no waiting candidate can be
     * found in the list.
     */
    fun resolveCandidate(
        pair: Pair<AutoReplyRule, List<AutoReplyRule2>?>
    ): AutoReplyRule {

        val chatBot = pair.first
        val listReply = pair.second

        // templateReply keeps repTemp as it was on entry. Later branches reassign chatBot.repTemp,
        // but every call below that passes templateReply still passes this original template.
        val templateReply = chatBot.repTemp
        // isNullOrBlank makes a sid of only whitespace count as no company, whereas
        // ActionEditNormalizer tests the same field with isNullOrEmpty.
        val hasCompany = !chatBot.companyMainLevelSid.isNullOrBlank()

        AppLog.logger.info("MultiReplyUtils_REP_ID", " - --------------------- - ")

        // Only the first true branch runs. With a company sid the template branches below are
        // never reached, so if waitingRepIds is null or empty nothing is applied and only the
        // final multi-level copy can change the rule.
        when {

            // === ЕСТЬ КОМПАНИЯ ===
            hasCompany -> {

                AppLog.logger.info(
                    "MultiReplyUtils_REP_ID",
                    " - Идет общение с компанией - \n" +
                            " - sidCompanyMainLevel = ${chatBot.companyMainLevelSid} - \n" +
                            " - sidCompanyLevel = ${chatBot.companyLevelSid} - "
                )

                // есть ожидаемые кандидаты
                if (chatBot.waitingRepIds?.isEmpty() == false) {

                    // Reached only when waitingRepIds is non-null and non-empty; comparing
                    // isEmpty() with false sends a null list past the whole block. A null template
                    // goes to the else branch, which treats the input as a wrong choice.
                    if (templateReply != null) {

                        // Keeps the waiting ids equal to the template's uuid, logging each one
                        // checked. A non-empty result means the current template is one of the
                        // expected candidates. Example: waiting [a, b] with template uuid b gives
                        // [b], so the else branch runs.
                        val listCandidateFilter = chatBot.waitingRepIds!!.filter { candidateId ->

                            AppLog.logger.info(
                                "MultiReplyUtils_REP_ID",
                                " - ожидаются REP_ID = $candidateId - "
                            )

                            templateReply.uuid == candidateId
                        }

                        if (listCandidateFilter.isEmpty()) {

                            AppLog.logger.info(
                                "MultiReplyUtils_REP_ID",
                                " - Кандидат не подходит поиск в других кандидатах - "
                            )

                            // With repTemp cleared first, the rule leaves with no template when no
                            // candidate in listReply matches, unless handleReply sets one.
                            chatBot.repTemp = null

                            // Takes the first reply, in listReply order, whose uuid is among
                            // waitingRepIds. Because of isNullOrEmpty, a null or empty waiting id
                            // never counts as a match, and a null listReply gives null.
                            var matchReply = listReply?.firstOrNull { reply ->
                                !chatBot.waitingRepIds!!
                                    .firstOrNull { it == reply.uuid }
                                    .isNullOrEmpty()
                            }

                            if (matchReply != null) {

                                val iTypeActionNav = matchReply.navigationActionType

                                AppLog.logger.info(
                                    "Test_Nav_Back",
                                    " - iTypeActionNav = $iTypeActionNav - "
                                )

                                // Type 0 applies the candidate in mode 1. Types 1 and 2 replace
                                // the candidate using the stack. Any other type applies nothing,
                                // but the candidate still becomes repTemp below.
                                when (iTypeActionNav) {

                                    0 -> {
                                        utils.applyReplyRule(chatBot, matchReply, 1)
                                    }

                                    // Назад
                                    1 -> {

                                        // Going back needs at least two stack entries: the last id
                                        // is removed and the new last one is looked up. Example:
                                        // [A, B, C] becomes [A, B] and B is looked up. The removal
                                        // happens before the lookup, so the stack stays shortened
                                        // even when B is not found. A null or empty stack skips
                                        // the block and keeps the candidate.
                                        val stackIds = chatBot.stackIds

                                        if (!stackIds.isNullOrEmpty()) {

                                            if (stackIds.size > 1) {

                                                // This is the index before removal and is used only
                                                // in the log.
                                                val sIdForDelete = stackIds.lastIndex
                                                val sIdForRemove = stackIds.removeAt(stackIds.lastIndex)
                                                val sIdForSend = stackIds.last()

                                                AppLog.logger.info(
                                                    "Test_Nav_Back",
                                                    " - sIdForDelete = $sIdForDelete - sIdForSend = $sIdForSend - remove = $sIdForRemove - "
                                                )

                                                // A null id is looked up as the empty string. Only a
                                                // first value of 1 counts as found, and then the
                                                // second value is force-unwrapped, so a 1 paired
                                                // with null would throw.
                                                val reply = utils.findReplyById(sIdForSend ?: "")

                                                if (reply.first == 1) {

                                                    AppLog.logger.info(
                                                        "Test_Nav_Back",
                                                        " - reply get = it.second.id - ${reply.second?.uuid} - "
                                                    )

                                                    matchReply = reply.second!!

                                                    // On success the original template, not the
                                                    // candidate, is applied in mode 4, with the found
                                                    // reply as the extra argument.
                                                    utils.applyReplyRule(
                                                        chatBot,
                                                        templateReply,
                                                        4,
                                                        matchReply
                                                    )

                                                } else {

                                                    // The placeholder carries only the two resource
                                                    // texts. It is not applied here, but it becomes
                                                    // repTemp below, so the final step copies its
                                                    // multiLevelAction.
                                                    matchReply = AutoReplyRule2().apply {
                                                        this.incomingText =
                                                            context.getString(R.string.reply_navigation_back_category_not_found)

                                                        this.outgoingText =
                                                            context.getString(R.string.reply_navigation_back_reply_not_found)
                                                    }

                                                    AppLog.logger.info(
                                                        "Test_Nav_Back",
                                                        " -reply is null - it.first = $chatBot - "
                                                    )
                                                }

                                            } else {

                                                // With a single stack entry there is nothing to go
                                                // back to. The stack is left unchanged and the
                                                // placeholder uses the back-not-found text.
                                                matchReply = AutoReplyRule2().apply {
                                                    this.incomingText =
                                                        context.getString(R.string.reply_navigation_back_category_not_found)

                                                    this.outgoingText =
                                                        context.getString(R.string.reply_navigation_back_not_found)
                                                }
                                            }
                                        }
                                    }

                                    // В начало
                                    2 -> {

                                        // Going to the start also needs at least two entries: the
                                        // first id is kept, the whole stack is cleared, and that
                                        // id is looked up. Example: [A, B, C] looks up A. If the
                                        // lookup fails, the stack stays empty.
                                        val stackIds = chatBot.stackIds

                                        if (!stackIds.isNullOrEmpty()) {

                                            if (stackIds.size > 1) {

                                                val sIdForSend = stackIds.first()
                                                stackIds.clear()

                                                AppLog.logger.info(
                                                    "Test_Nav_Back",
                                                    " - sIdForSend = $sIdForSend - "
                                                )

                                                val reply = utils.findReplyById(sIdForSend ?: "")

                                                if (reply.first == 1) {

                                                    AppLog.logger.info(
                                                        "Test_Nav_Back",
                                                        " - reply get = it.second.id - ${reply.second?.uuid} - "
                                                    )

                                                    matchReply = reply.second!!

                                                    // On success the stack is rebuilt to hold only the
                                                    // found reply's uuid, creating a new RealmList if
                                                    // the field is null; [A, B, C] therefore ends as
                                                    // [A].
                                                    if (chatBot.stackIds == null) {
                                                        chatBot.stackIds = RealmList()
                                                        chatBot.stackIds?.add(matchReply.uuid)
                                                    } else {
                                                        chatBot.stackIds?.clear()
                                                        chatBot.stackIds?.add(matchReply.uuid)
                                                    }

                                                    utils.applyReplyRule(
                                                        chatBot,
                                                        templateReply,
                                                        4,
                                                        matchReply
                                                    )

                                                } else {

                                                    matchReply = AutoReplyRule2().apply {
                                                        this.incomingText =
                                                            context.getString(R.string.reply_navigation_back_category_not_found)

                                                        this.outgoingText =
                                                            context.getString(R.string.reply_navigation_back_reply_not_found)
                                                    }

                                                    AppLog.logger.info(
                                                        "Test_Nav_Back",
                                                        " -reply is null - it.first = $chatBot - "
                                                    )
                                                }

                                            } else {

                                                matchReply = AutoReplyRule2().apply {
                                                    this.incomingText =
                                                        context.getString(R.string.reply_navigation_back_category_not_found)

                                                    this.outgoingText =
                                                        context.getString(R.string.reply_navigation_back_not_found)
                                                }
                                            }
                                        }
                                    }
                                }

                                // Whatever the candidate became (the matched reply, the looked-up
                                // target or a placeholder) is now the rule's template.
                                chatBot.repTemp = matchReply

                            } else {

                                // No reply in listReply matches any waiting id, so handleReply
                                // receives the rule with repTemp already null; the log after it
                                // only reads variantNotCorrectCount.
                                utils.handleReply(chatBot)

                                AppLog.logger.info(
                                    "MultiReplyUtils_REP_ID",
                                    " - Варианты есть, но они не подходят - iCountVarrianNotCorrect = ${chatBot.variantNotCorrectCount} - "
                                )
                            }

                        } else {

                            AppLog.logger.info(
                                "MultiReplyUtils_REP_ID",
                                " - Кандидат подходит - "
                            )

                            // The template is one of the expected ids, and repTemp has not been
                            // reassigned on this path, so this is the same object as
                            // templateReply.
                            val matchReply = chatBot.repTemp

                            if (matchReply != null) {

                                val iTypeActionNav = matchReply.navigationActionType

                                AppLog.logger.info(
                                    "Test_Nav_Back",
                                    " - iTypeActionNav 2 = $iTypeActionNav - "
                                )

                                // The stack walk works as in the branch above but as an
                                // expression. Types 1 and 2 yield the looked-up target or a
                                // placeholder, while an empty stack or any other type yields null.
                                // repTemp is never reassigned on this path.
                                val reply = when (iTypeActionNav) {

                                    // Example: [A, B, C] becomes [A, B] and B is the result; the
                                    // removal stays even when B is not found.
                                    1 -> {

                                        val stackIds = chatBot.stackIds

                                        if (!stackIds.isNullOrEmpty()) {

                                            // A single entry gives the back-not-found placeholder
                                            // and leaves the stack untouched.
                                            if (stackIds.size > 1) {

                                                val sIdForDelete = stackIds.lastIndex
                                                val sIdForRemove = stackIds.removeAt(stackIds.lastIndex)
                                                val sIdForSend = stackIds.last()

                                                AppLog.logger.info(
                                                    "Test_Nav_Back",
                                                    " - sIdForDelete = $sIdForDelete - sIdForSend = $sIdForSend - remove = $sIdForRemove - "
                                                )

                                                val r = utils.findReplyById(sIdForSend ?: "")

                                                if (r.first == 1) {

                                                    AppLog.logger.info(
                                                        "Test_Nav_Back",
                                                        " - reply get = it.second.id - ${r.second?.uuid} - "
                                                    )

                                                    r.second!!

                                                } else {

                                                    AppLog.logger.info(
                                                        "Test_Nav_Back",
                                                        " -reply is null - it.first = $chatBot - "
                                                    )

                                                    AutoReplyRule2().apply {
                                                        this.incomingText =
                                                            context.getString(R.string.reply_navigation_back_category_not_found)

                                                        this.outgoingText =
                                                            context.getString(R.string.reply_navigation_back_reply_not_found)
                                                    }
                                                }

                                            } else {

                                                AutoReplyRule2().apply {
                                                    this.incomingText =
                                                        context.getString(R.string.reply_navigation_back_category_not_found)

                                                    this.outgoingText =
                                                        context.getString(R.string.reply_navigation_back_not_found)
                                                }
                                            }

                                        } else {
                                            null
                                        }
                                    }

                                    2 -> {

                                        val stackIds = chatBot.stackIds

                                        if (!stackIds.isNullOrEmpty()) {

                                            if (stackIds.size > 1) {

                                                // The stack is cleared before the lookup, so a
                                                // failed lookup leaves it empty. A successful one
                                                // leaves only the found uuid, as in the first
                                                // branch.
                                                val sIdForSend = stackIds.first()
                                                stackIds.clear()

                                                AppLog.logger.info(
                                                    "Test_Nav_Back",
                                                    " - sIdForSend = $sIdForSend - "
                                                )

                                                val r = utils.findReplyById(sIdForSend ?: "")

                                                if (r.first == 1) {

                                                    AppLog.logger.info(
                                                        "Test_Nav_Back",
                                                        " - reply get = it.second.id - ${r.second?.uuid} - "
                                                    )

                                                    val actual = r.second!!

                                                    if (chatBot.stackIds == null) {
                                                        chatBot.stackIds = RealmList()
                                                        chatBot.stackIds?.add(actual.uuid)
                                                    } else {
                                                        chatBot.stackIds?.clear()
                                                        chatBot.stackIds?.add(actual.uuid)
                                                    }

                                                    actual

                                                } else {

                                                    AppLog.logger.info(
                                                        "Test_Nav_Back",
                                                        " -reply is null - it.first = $chatBot - "
                                                    )

                                                    AutoReplyRule2().apply {
                                                        this.incomingText =
                                                            context.getString(R.string.reply_navigation_back_category_not_found)

                                                        this.outgoingText =
                                                            context.getString(R.string.reply_navigation_back_reply_not_found)
                                                    }
                                                }

                                            } else {

                                                AutoReplyRule2().apply {
                                                    this.incomingText =
                                                        context.getString(R.string.reply_navigation_back_category_not_found)

                                                    this.outgoingText =
                                                        context.getString(R.string.reply_navigation_back_not_found)
                                                }
                                            }

                                        } else {
                                            null
                                        }
                                    }

                                    else -> {
                                        null
                                    }
                                }

                                // Any non-null result, a placeholder included, is applied in mode
                                // 4 together with the template. Null means no navigation took
                                // place, and the template itself is applied in mode 1.
                                if (reply != null) {
                                    // Назад или в начало
                                    utils.applyReplyRule(
                                        chatBot,
                                        templateReply,
                                        4,
                                        reply
                                    )
                                } else {
                                    utils.applyReplyRule(
                                        chatBot,
                                        matchReply,
                                        1
                                    )
                                }
                            }
                        }

                    } else {

                        // Here the company is waiting for a choice but the rule holds no template,
                        // so the rule goes to handleReply as a wrong choice.
                        AppLog.logger.info(
                            "Test_Action_Multi",
                            " - Кандидат пустой не правильно ввели номер - "
                        )

                        utils.handleReply(chatBot)

                        AppLog.logger.info(
                            "MultiReplyUtils_REP_ID",
                            " - АвтоОтвет не найден, вообще нет вариантов - iCountVarrianNotCorrect = ${chatBot.variantNotCorrectCount} - "
                        )
                    }
                }
            }

            // компания найдена
            templateReply != null && templateReply.isCompany -> {

                // Without a company sid, a template flagged isCompany is applied in mode 0 and any
                // other template in mode 2. A null template matches no branch, so nothing is
                // applied.
                utils.applyReplyRule(
                    chatBot,
                    templateReply,
                    0
                )
            }

            // обычная категория
            templateReply != null -> {

                utils.applyReplyRule(
                    chatBot,
                    templateReply,
                    2
                )
            }
        }

        // Runs after every branch. If repTemp is set at this point, possibly replaced above, its
        // multiLevelAction overwrites actionMultiLevel; if repTemp is null, the old value stays.
        chatBot.repTemp?.let {

            AppLog.logger.info(
                "CHECK_ACTION_EDIT",
                " - ECTION EDIT - =  ${chatBot.editState} - repTemp.iActionMultiLevel = ${it.multiLevelAction}"
            )

            chatBot.actionMultiLevel = it.multiLevelAction

            AppLog.logger.info(
                "CHECK_ACTION_EDIT",
                " - ECTION EDIT 2 - =  ${chatBot.editState}"
            )
        }


        return chatBot
    }
}
