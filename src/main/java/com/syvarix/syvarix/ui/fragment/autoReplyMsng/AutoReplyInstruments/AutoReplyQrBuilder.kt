/*
 * Builds a tree of auto-reply rules for collecting company reviews over WhatsApp, wraps it in an
 * AutoReplyTemplate together with a WhatsApp link, and runs a reactive pipeline that turns that
 * template into a QR code and a saved result. createQrObservable reads the profile and calls
 * buildReputationData, which first calls buildReputationMessage to fill the same rule list. The
 * template then goes to QrCodeRepository and through the three private mappers in a fixed order:
 * passthrough, save, dispatch. Status travels as an Int code beside the data, where 1 means
 * success so far and any other value carries an error through the later steps. The last step
 * writes a user-facing message into the template's text, so callers read the outcome from both the
 * code and that text.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

import android.content.Context
import android.os.Build
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.AutoReplyTemplate
import com.syvarix.syvarix.utils.PrefixUtil
import com.syvarix.syvarix.utils.QrCodeRepository
import com.syvarix.syvarix.utils.TestTags
import com.syvarix.syvarix.utils.ContactVcfHelper
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.realm.RealmList
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.UUID

/**
 * Holds only the Context; every string lookup and the helpers it creates (ContactVcfHelper,
 * QrCodeRepository) use it, so it must stay valid while the returned Observable runs.
 */
class AutoReplyQrBuilder(val context: Context) {

    /**
     * First flatMap step of createQrObservable; it receives the pair produced by the second map.
     */
    private object QrPassthroughMapper : Function<Pair<Int, Observable<AutoReplyTemplate>?>, Observable<AutoReplyTemplate>?> {
        override fun apply(input: Pair<Int, Observable<AutoReplyTemplate>?>): Observable<AutoReplyTemplate>? {
            val (code, source) = input
            // On success the QR Observable from createReviewQrCode is flattened as it is; any
            // other code is turned into a one-item stream so the error still reaches the later
            // steps.
            return if (code == 1) {
                source
            } else {
                // The error code is stored in mode, because QrSaveMapper reads mode rather than a
                // separate code. For example, statusNoNumber comes out here as a template with
                // mode = statusNoNumber.
                val errorData = AutoReplyTemplate().apply { mode = code }
                Observable.just(errorData)
            }
        }
    }

    /**
     * Copies QR file data from the template onto the rule it targets and turns the template's mode
     * into the pipeline's Int code.
     */
    private object QrSaveMapper : Function<AutoReplyTemplate, Pair<Int, AutoReplyTemplate>> {
        override fun apply(autoReplyData: AutoReplyTemplate): Pair<Int, AutoReplyTemplate> {
            var resultCode = autoReplyData.mode
            // Only statusCreated counts as a generated QR; any other mode, including an error code
            // set by QrPassthroughMapper, passes through unchanged as resultCode.
            if (autoReplyData.mode == QrCodeRepository.statusCreated) {
                val instruments = autoReplyData.instruments
                if (instruments != null) {
                    // subject holds the uuid returned by buildReputationMessage, so the match is
                    // the inner "reputation" rule in instruments, which is the rule that receives
                    // the QR file name, path and URL.
                    val rule = instruments.firstOrNull { it.uuid == autoReplyData.subject }
                    rule?.apply {
                        qrFileName = autoReplyData.recipient
                        qrFilePath = autoReplyData.sender
                        qrUrl = autoReplyData.prefix
                    }
                    // Success is reported even when no rule matches the subject; the match only
                    // decides whether the fields are copied.
                    resultCode = 1
                } else {
                    // A created QR with a null rule list yields 0, which the final map handles in
                    // its else branch as error 505.
                    resultCode = 0
                }
            } else {
                // This log covers every non-created mode, including the passthrough error codes,
                // and prints the template's text.
                AppLog.info(
                    TestTags.qrCodeGenerationTag,
                    " - ошибка при создании QR для АвтоОтвета - e.message = ${autoReplyData.text} - "
                )
            }
            return resultCode to autoReplyData
        }
    }

    /**
     * Last flatMap step; it saves on success and otherwise wraps the code with false in the same
     * nested pair shape, so the final map always sees one type.
     */
    private object QrResultDispatcher : Function<Pair<Int, AutoReplyTemplate>, Observable<Pair<Int, Pair<Boolean, AutoReplyTemplate>>>> {
        override fun apply(input: Pair<Int, AutoReplyTemplate>): Observable<Pair<Int, Pair<Boolean, AutoReplyTemplate>>> {
            val (code, autoReplyData) = input
            return if (code == 1) {
                // An empty or null rule list is mapped to -1 so nothing is saved without rules.
                if (autoReplyData.instruments.isNullOrEmpty()) {
                    Observable.just(-1 to (false to autoReplyData))
                } else {
                    // The code and Boolean in the emitted pair come from saveQrCodeData.
                    AutoReplyMsgUtils.getInstance().saveQrCodeData(autoReplyData)
                }
            } else {
                Observable.just(code to (false to autoReplyData))
            }
        }
    }

    /**
     * Emits the result of the whole QR creation chain; nothing runs until the caller subscribes,
     * and each step depends on the one before it through the Int code.
     */
    fun createQrObservable(): Observable<Pair<Int, Pair<Boolean, AutoReplyTemplate>>> {
        return ContactVcfHelper(context).getProfileObservable()
            .map { profile ->
                val whatsapp = profile.whatsapp
                // A missing WhatsApp number stops the chain early with statusNoNumber, since the
                // WhatsApp link needs a phone number.
                if (whatsapp.isNullOrEmpty()) {
                    QrCodeRepository.statusNoNumber to null
                } else {
                    // A null company name becomes an empty string, so the rule's incoming text and
                    // the link text then hold only the surrounding characters.
                    val autoReplyData = AutoReplyQrBuilder(context).buildReputationData(profile.company ?: "", whatsapp)
                    1 to autoReplyData
                }
            }
            .map { (code, autoReplyData) ->
                if (code == 1) {
                    if (autoReplyData != null) {
                        // createReviewQrCode returns an Observable; it is flattened by
                        // QrPassthroughMapper in the next step.
                        val qrCodeData = QrCodeRepository(context).createReviewQrCode(autoReplyData)
                        1 to qrCodeData
                    } else {
                        -1 to null
                    }
                } else {
                    // An earlier error code is carried through with null data.
                    code to null
                }
            }
            .flatMap(QrPassthroughMapper)
            .map(QrSaveMapper)
            .flatMap(QrResultDispatcher)
            .map { (code, result) ->
                val message = when (code) {
                    // Each branch maps a code to a string resource; when a status constant is
                    // reached, the earlier branches have already been checked.
                    1 -> {
                        context.getString(R.string.autoreply_for_get_reputation_qr_create_completed)
                            ?: "АвтоОтветы для сбора отзывов с помощью QR-Кода успешно созданы"
                    }
                    -1 -> {
                        context.getString(R.string.autoreply_for_get_reputation_qr_create_error)
                            ?: "Ошибка создания АвтоОтветов для сбора отзывов с помощью QR-Кода#504"
                    }
                    QrCodeRepository.statusNoPermission -> {
                        context.getString(R.string.autoreply_for_get_reputation_qr_create_error_need_read_write_memory)
                            ?: "Ошибка: Для создания АвтоОтветов с QR-Кодом требуется разрешение на ЧТЕНИЕ и ЗАПСИСЬ ПАМЯТИ!"
                    }
                    QrCodeRepository.statusNoProfile -> {
                        context.getString(R.string.autoreply_for_get_reputation_qr_create_error_need_profile_insertdata)
                            ?: "Ошибка: Для создания АвтоОтветов с QR-Кодом требуется заполнить профиль!"
                    }
                    QrCodeRepository.statusNoUrl -> {
                        context.getString(R.string.autoreply_for_get_reputation_qr_create_error_geturl_forqr)
                            ?: "Ошибка при создании АвтоОтветов с QR-Кодом: не удалось получить ссылку"
                    }
                    QrCodeRepository.statusNoNumber -> {
                        context.getString(R.string.autoreply_for_get_reputation_qr_create_error_need_insert_whats_inprofile)
                            ?: "Ошибка: Для создания АвтоОтветов с QR-Кодом требуется ввести номер телефона в поле WhatsApp на странице ПРОФИЛЯ."
                    }
                    QrCodeRepository.statusEmptyUrl -> {
                        context.getString(R.string.autoreply_for_get_reputation_qr_create_error_geturl_forqr2)
                            ?: "Ошибка при создании АвтоОтветов с QR-Кодом: не удалось получить ссылку#2"
                    }
                    else -> {
                        // Codes with no branch of their own, such as 0 from QrSaveMapper, end
                        // here. If the template already holds text "x", the message becomes "x", a
                        // newline, then the 505 error string; if the text is empty, the 505 string
                        // alone is used.
                        val qrError = result.second.text
                        val errorSuffix = context.getString(R.string.autoreply_for_get_reputation_qr_create_error_number, "505")
                            ?: "Ошибка создания АвтоОтветов для сбора отзывов с помощью QR-Кода#505"
                        if (qrError.isNullOrEmpty()) errorSuffix else qrError + "\n" + errorSuffix
                    }
                }
                // The chosen message replaces the template's text, so any error text produced
                // earlier is only kept through the else branch.
                result.second.text = message
                code to result
            }
    }

    /**
     * Fills arraReply with a nested rule set for a reply of "1" to "5" and returns the uuid of its
     * main rule; buildReputationData stores that uuid as compareReplyId and as the template's
     * subject.
     */
    fun buildReputationMessage(
        companyName: String,
        sCompanyResource: String,
        arraReply: ArrayList<AutoReplyRule2>
    ): String {
        val sdkInt = Build.VERSION.SDK_INT
        val feedbackIds = ArrayList<String>()
        // The main rule must be built first, because every child rule reads its uuid for
        // inCompanyId and whereUsing. variants must be a fresh list before the per-digit entries
        // are added.
        val mainRule = AutoReplyRule2().apply {
            variants = RealmList()
            // The header is the reputation title, a space, the company name, then a newline and a
            // colon.
            val header = context.getString(R.string.reputation_o_company) + " " + companyName + "\n:"
            incomingText = header
            sendConditionType = 1
            isCompany = true
            companyId = UUID.randomUUID().toString()
            outgoingText = context.getString(R.string.autoreply_exmpl_text_out_hello_this_company1_5, companyName)
        }
        // One thank-you string is shared by answers 1 to 4.
        val thanksMessage = context.getString(R.string.thanks_for_callback_reputation_send_director)

        // Answers 1 to 4 use the same setup: priority 1, company-only, linked to the main rule,
        // and listed in feedbackIds so the multi rule can reference them.
        val feedback1 = AutoReplyRule2().apply {
            incomingText = "1"
            outgoingText = thanksMessage
            priority = 1
            inCompanyId = mainRule.uuid
            workOnlyInCompany = true
            whereUsing = RealmList()
            whereUsing?.add(mainRule.uuid)
        }
        feedbackIds.add(feedback1.uuid)
        // Each AutoReplyEntry links a digit on the main rule to the uuid of the child that answers
        // it.
        val feedbackVar1 = AutoReplyEntry().apply {
            varText = "1"
            autoReplyId = feedback1.uuid
        }
        mainRule.variants?.add(feedbackVar1)
        arraReply.add(feedback1)

        val feedback2 = AutoReplyRule2().apply {
            incomingText = "2"
            outgoingText = thanksMessage
            priority = 1
            inCompanyId = mainRule.uuid
            workOnlyInCompany = true
            whereUsing = RealmList()
            whereUsing?.add(mainRule.uuid)
        }
        feedbackIds.add(feedback2.uuid)
        val feedbackVar2 = AutoReplyEntry().apply {
            varText = "2"
            autoReplyId = feedback2.uuid
        }
        mainRule.variants?.add(feedbackVar2)
        arraReply.add(feedback2)

        val feedback3 = AutoReplyRule2().apply {
            incomingText = "3"
            outgoingText = thanksMessage
            priority = 1
            inCompanyId = mainRule.uuid
            workOnlyInCompany = true
            whereUsing = RealmList()
            whereUsing?.add(mainRule.uuid)
        }
        feedbackIds.add(feedback3.uuid)
        val feedbackVar3 = AutoReplyEntry().apply {
            varText = "3"
            autoReplyId = feedback3.uuid
        }
        mainRule.variants?.add(feedbackVar3)
        arraReply.add(feedback3)

        val feedback4 = AutoReplyRule2().apply {
            incomingText = "4"
            outgoingText = thanksMessage
            priority = 1
            inCompanyId = mainRule.uuid
            workOnlyInCompany = true
            whereUsing = RealmList()
            whereUsing?.add(mainRule.uuid)
        }
        feedbackIds.add(feedback4.uuid)
        val feedbackVar4 = AutoReplyEntry().apply {
            varText = "4"
            autoReplyId = feedback4.uuid
        }
        mainRule.variants?.add(feedbackVar4)
        arraReply.add(feedback4)

        // Answer 5 has priority 0 and ignorePeriod 4, and it is left out of feedbackIds; it is
        // referenced only through ignoreReplyId on the multi rule.
        val feedback5 = AutoReplyRule2().apply {
            incomingText = "5"
            outgoingText = context.getString(R.string.autoreply_gen_feedback_5_5)
            priority = 0
            inCompanyId = mainRule.uuid
            workOnlyInCompany = true
            whereUsing = RealmList()
            whereUsing?.add(mainRule.uuid)
        }
        feedback5.ignorePeriod = 4
        val feedback5Id = feedback5.uuid
        val feedbackVar5 = AutoReplyEntry().apply {
            varText = "5"
            autoReplyId = feedback5.uuid
        }
        mainRule.variants?.add(feedbackVar5)
        arraReply.add(feedback5)

        // A second rule for "5" with priority 1 and a send limit; its text embeds sCompanyResource
        // and varies with the API level.
        val feedbackMulti = AutoReplyRule2().apply {
            incomingText = "5"
            // API level 22 and above get the plain string, older versions the _v4 variant.
            outgoingText = if (sdkInt >= 22) {
                context.getString(R.string.autoreply_gen_feedback_5_for_multi, sCompanyResource)
            } else {
                context.getString(R.string.autoreply_gen_feedback_5_for_multi_v4, sCompanyResource)
            }
        }
        // If ignoreReplies is null, add is skipped and the elvis branch creates the list with the
        // first reference; once it exists, add returns true and the branch is skipped. After the
        // loop it holds four references, one per answer 1 to 4.
        feedbackIds.forEach { feedbackUuid ->
            feedbackMulti.ignoreReplies?.add(AutoReplyRef().apply { autoReplyId = feedbackUuid })
                ?: run { feedbackMulti.ignoreReplies = RealmList(AutoReplyRef().apply { autoReplyId = feedbackUuid }) }
        }
        feedbackMulti.ignorePeriod = 4
        feedbackMulti.textIfLimitReached = if (sdkInt >= 22) {
            context.getString(R.string.autoreply_gen_feedback_5_for_multi_limit)
        } else {
            context.getString(R.string.autoreply_gen_feedback_5_for_multi_limit_v4)
        }
        feedbackMulti.priority = 1
        feedbackMulti.inCompanyId = mainRule.uuid
        feedbackMulti.workOnlyInCompany = true
        feedbackMulti.whereUsing = RealmList()
        feedbackMulti.whereUsing?.add(mainRule.uuid)
        // The send limit is read from preferences at build time, so a later change to the setting
        // does not affect rules already built.
        feedbackMulti.limit = PrefHelper.getInstance().chatbotLimitSendAutoreply
        // feedback5 is linked here, not through ignoreReplies.
        if (feedback5Id.isNotEmpty()) feedbackMulti.ignoreReplyId = feedback5Id
        val feedbackVarMulti = AutoReplyEntry().apply {
            varText = "5"
            autoReplyId = feedbackMulti.uuid
        }
        mainRule.variants?.add(feedbackVarMulti)
        arraReply.add(feedbackMulti)

        // The main rule is appended last, after its six children; the return value is its uuid,
        // not the list.
        arraReply.add(mainRule)
        return mainRule.uuid
    }

    /**
     * The declared exception comes from URLEncoder.encode with "UTF-8".
     */
    @Throws(UnsupportedEncodingException::class)
    fun buildReputationData(companyName: String, numberForQR: String): AutoReplyTemplate {
        val sdkInt = Build.VERSION.SDK_INT
        val urlOrText = context.getString(R.string.autoreply_insert_url_for_set_reputation)
            ?: " - Вставьте сюда ссылку на ресурс где требуется написать отзыв"
        // This list ends up as the template's instruments; buildReputationMessage fills it first
        // with 7 rules, and this method adds 8 more, giving 15 in total.
        val instruments = ArrayList<AutoReplyRule2>()
        val feedbackIds = ArrayList<String>()
        // compareReplyId is set during construction, so the inner rule set is appended before any
        // rule below is added.
        val mainRule = AutoReplyRule2().apply {
            variants = RealmList()
            incomingText = companyName
            sendConditionType = 1
            isCompany = true
            companyId = UUID.randomUUID().toString()
            priority = 2
            outgoingText = context.getString(R.string.autoreply_exmpl_text_out_hello_this_company1_5, companyName)
            compareReplyId = buildReputationMessage(companyName, urlOrText, instruments)
        }

        val isPhoneNumber = PrefixUtil.getInstance().isPhoneNumber(numberForQR)
        AppLog.info(
            TestTags.qrCodeGenerationTag,
            " - в настройках сохранен номер = $isPhoneNumber - sNumberOrUrl = $numberForQR"
        )
        val reputationTitle = context.getString(R.string.reputation_o_company)
        // The header repeats the layout used inside buildReputationMessage, built from this rule's
        // incomingText (the company name).
        val reputationHeader = reputationTitle + " " + mainRule.incomingText + "\n:"
        val sNewNumber = PrefixUtil.getInstance().normalizeNumber(numberForQR)
        AppLog.info(TestTags.qrCodeGenerationTag, " - sNewNumber  = $sNewNumber  - ")
        // The phone parameter uses numberForQR with only "+" removed, so "+12345" becomes
        // phone=12345. The text parameter holds the title and the company name between asterisks,
        // which is why it differs from compareText, where the name has no asterisks.
        val whatsAppUrl = "https://api.whatsapp.com/send?" + "phone=" + numberForQR.replace("+", "") + "&" + "text=" +
            URLEncoder.encode(reputationTitle + " *" + mainRule.incomingText + "*\n:", "UTF-8")
        mainRule.needReportOnCompare = true
        mainRule.compareText = reputationHeader
        // prefix carries the link to encode, subject the uuid QrSaveMapper looks for, and header
        // the company name.
        val qrTemplate = AutoReplyTemplate().apply {
            prefix = whatsAppUrl
            subject = mainRule.compareReplyId
            header = mainRule.incomingText
        }

        // Answers 1 to 4 each get an API-dependent reply text, join feedbackIds, and hold a
        // variant "1" pointing to thanksPositive.
        val feedback1 = AutoReplyRule2().apply {
            incomingText = "1"
            outgoingText = if (sdkInt >= 22) context.getString(R.string.autoreply_gen_feedback_1) else context.getString(R.string.autoreply_gen_feedback_1_v4)
            priority = 1
            inCompanyId = mainRule.uuid
            workOnlyInCompany = true
            whereUsing = RealmList()
            whereUsing?.add(mainRule.uuid)
        }
        feedbackIds.add(feedback1.uuid)

        // A single shared follow-up rule: its whereUsing holds feedback1's uuid, yet feedback1 to
        // feedback5 all point to it through a variant "1". It is added to instruments only once.
        val thanksPositive = AutoReplyRule2().apply {
            incomingText = "1"
            outgoingText = context.getString(R.string.thanks_for_callback_reputation_send_director)
            priority = 1
            sendConditionType = 4
            inCompanyId = mainRule.uuid
            workOnlyInCompany = true
            whereUsing = RealmList()
            whereUsing?.add(feedback1.uuid)
        }
        val feedbackVar1 = AutoReplyEntry().apply {
            varText = "1"
            autoReplyId = feedback1.uuid
        }
        mainRule.variants?.add(feedbackVar1)
        instruments.add(feedback1)
        val thanksPositiveVar = AutoReplyEntry().apply {
            varText = "1"
            autoReplyId = thanksPositive.uuid
        }
        // variants is replaced with a fresh list before the follow-up entry is added, so any
        // earlier entries are dropped.
        feedback1.variants = RealmList()
        feedback1.variants?.add(thanksPositiveVar)
        instruments.add(thanksPositive)

        val feedback2 = AutoReplyRule2().apply {
            incomingText = "2"
            outgoingText = if (sdkInt >= 22) context.getString(R.string.autoreply_gen_feedback_2) else context.getString(R.string.autoreply_gen_feedback_2_v4)
            priority = 1
            inCompanyId = mainRule.uuid
            workOnlyInCompany = true
            whereUsing = RealmList()
            whereUsing?.add(mainRule.uuid)
        }
        feedbackIds.add(feedback2.uuid)
        val feedbackVar2 = AutoReplyEntry().apply {
            varText = "2"
            autoReplyId = feedback2.uuid
        }
        mainRule.variants?.add(feedbackVar2)
        instruments.add(feedback2)
        val thanksVar2 = AutoReplyEntry().apply {
            varText = "1"
            autoReplyId = thanksPositive.uuid
        }
        feedback2.variants = RealmList()
        feedback2.variants?.add(thanksVar2)

        val feedback3 = AutoReplyRule2().apply {
            incomingText = "3"
            outgoingText = if (sdkInt >= 22) context.getString(R.string.autoreply_gen_feedback_3) else context.getString(R.string.autoreply_gen_feedback_3_v4)
            priority = 1
            inCompanyId = mainRule.uuid
            workOnlyInCompany = true
            whereUsing = RealmList()
            whereUsing?.add(mainRule.uuid)
        }
        val thanksVar3 = AutoReplyEntry().apply {
            varText = "1"
            autoReplyId = thanksPositive.uuid
        }
        feedback3.variants = RealmList()
        feedback3.variants?.add(thanksVar3)
        feedbackIds.add(feedback3.uuid)
        val feedbackVar3 = AutoReplyEntry().apply {
            varText = "3"
            autoReplyId = feedback3.uuid
        }
        mainRule.variants?.add(feedbackVar3)
        instruments.add(feedback3)

        val feedback4 = AutoReplyRule2().apply {
            incomingText = "4"
            outgoingText = if (sdkInt >= 22) context.getString(R.string.autoreply_gen_feedback_4) else context.getString(R.string.autoreply_gen_feedback_4_v4)
            priority = 1
            inCompanyId = mainRule.uuid
            workOnlyInCompany = true
            whereUsing = RealmList()
            whereUsing?.add(mainRule.uuid)
        }
        feedbackIds.add(feedback4.uuid)
        val feedbackVar4 = AutoReplyEntry().apply {
            varText = "4"
            autoReplyId = feedback4.uuid
        }
        mainRule.variants?.add(feedbackVar4)
        val thanksVar4 = AutoReplyEntry().apply {
            varText = "1"
            autoReplyId = thanksPositive.uuid
        }
        feedback4.variants = RealmList()
        feedback4.variants?.add(thanksVar4)
        instruments.add(feedback4)

        // Answer 5 gets priority 0 and ignorePeriod 4 and is not put in feedbackIds, as in
        // buildReputationMessage.
        val feedback5 = AutoReplyRule2().apply {
            incomingText = "5"
            val requestText = context.getString(R.string.autoreply_gen_feedback_5_5)
            ignorePeriod = 4
            outgoingText = requestText
            priority = 0
            inCompanyId = mainRule.uuid
            workOnlyInCompany = true
            whereUsing = RealmList()
            whereUsing?.add(mainRule.uuid)
        }
        val thanksVar5 = AutoReplyEntry().apply {
            varText = "1"
            autoReplyId = thanksPositive.uuid
        }
        feedback5.variants = RealmList()
        feedback5.variants?.add(thanksVar5)
        val feedback5Id = feedback5.uuid
        val feedbackVar5 = AutoReplyEntry().apply {
            varText = "5"
            autoReplyId = feedback5.uuid
        }
        mainRule.variants?.add(feedbackVar5)
        instruments.add(feedback5)

        // The multi rule for "5" mirrors the one in buildReputationMessage, but its text embeds
        // the placeholder from urlOrText.
        val feedbackMulti = AutoReplyRule2().apply {
            incomingText = "5"
            val multiReply = if (sdkInt >= 22) {
                context.getString(R.string.autoreply_gen_feedback_5_for_multi, urlOrText)
            } else {
                context.getString(R.string.autoreply_gen_feedback_5_for_multi_v4, urlOrText)
            }
            // Inside apply, ignoreReplies refers to feedbackMulti's own field; feedbackIds holds
            // four uuids at this point, one per answer 1 to 4.
            feedbackIds.forEach { feedbackId ->
                ignoreReplies?.add(AutoReplyRef().apply { autoReplyId = feedbackId })
                    ?: run { ignoreReplies = RealmList(AutoReplyRef().apply { autoReplyId = feedbackId }) }
            }
            ignorePeriod = 4
            outgoingText = multiReply
            val limitReply = if (sdkInt >= 22) context.getString(R.string.autoreply_gen_feedback_5_for_multi_limit) else context.getString(R.string.autoreply_gen_feedback_5_for_multi_limit_v4)
            textIfLimitReached = limitReply
            priority = 1
            inCompanyId = mainRule.uuid
            workOnlyInCompany = true
            whereUsing = RealmList()
            whereUsing?.add(mainRule.uuid)
            limit = PrefHelper.getInstance().chatbotLimitSendAutoreply
        }
        // feedback5's uuid is linked as ignoreReplyId only when it is not empty.
        if (feedback5Id.isNotEmpty()) feedbackMulti.ignoreReplyId = feedback5Id
        val feedbackVarMulti = AutoReplyEntry().apply {
            varText = "5"
            autoReplyId = feedbackMulti.uuid
        }
        mainRule.variants?.add(feedbackVarMulti)
        instruments.add(feedbackMulti)

        // The outer main rule is appended last, after the inner rule set and its own children.
        instruments.add(mainRule)
        qrTemplate.instruments = instruments
        return qrTemplate
    }
}
