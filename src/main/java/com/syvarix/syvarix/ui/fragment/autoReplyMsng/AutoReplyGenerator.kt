package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.content.Context
import android.os.Build
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyEntry
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRef
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyOptions
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.AutoReplyTemplate
import com.syvarix.syvarix.utils.PrefixUtil
import com.syvarix.syvarix.utils.TestTags
import io.reactivex.Observable
import io.reactivex.Single
import io.realm.RealmList
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Random
import java.util.UUID

/**
 * Holds only the Context for string resources; rules are created fresh on every call, so separate
 * calls never share rule objects.
 */
class AutoReplyGenerator(private val context: Context){

    /**
     * Feeds the rules to CheckReplyPairMapper and folds the collected pairs with
     * ReplySubListCollector; an empty list still yields one AutoReplyState with selectedIndex 0.
     * flatMap does not keep source order when inner Observables emit asynchronously, so titles and
     * texts may differ from list order, while selectedIndex comes out the same in any order.
     */
    private fun List<AutoReplyRule2>.toPages() : Single<AutoReplyState> {
        return Observable.fromIterable(this)
            .flatMap(CheckReplyPairMapper)
            .toList()
            .map(ReplySubListCollector)
    }
/*
        sText - текст, который надо вставить в шаблоны
*/
    fun buildPartnersPages(sText:String) : Single<AutoReplyState> {
        val Rules = mutableListOf<AutoReplyRule2>()
        val rulePartner = AutoReplyRule2().apply {
            variants = RealmList()
            isCompany = true
            incomingText = sText
            outgoingText = context.getString(R.string.reply_for_get_list_partners_need_registr)
            multiLevelAction = MultiReplyOptions.typeReset
        }

        val rulePartnerThis = AutoReplyRule2().apply {
            incomingText = context.getString(R.string.reply_insert_text_for, sText )
            sendConditionType = 4
            isWorkOnlyInCompany = true
            multiLevelAction = MultiReplyOptions.typeNothing
            variants = RealmList()
            outgoingText =
                context.getString(R.string.reply_text_for_getlist_partners, sText)
        }

        // The root's variant points at rulePartnerThis by uuid, with the "any text" resource
        // string as its varText rather than a digit.
        val varRulePartner4 = AutoReplyEntry().apply {
            autoReplyId = rulePartnerThis.uuid
            varText = context.getString(R.string.reply_variant_inc_text_any)
        }

        // variants was set to a new RealmList in the apply block above, so this safe-call add
        // always runs.
        rulePartner.variants?.add(varRulePartner4)

        // The list order is root, child, then the '#' rule, and the mapper receives them in that
        // order.
        Rules.add(rulePartner)
        Rules.add(rulePartnerThis)

        val rulePartner2 = AutoReplyRule2().apply {
            // With an empty sText the trigger is just "#".
            incomingText = "#$sText" //уникальный текст типа #ИмяПользователя
            sendConditionType = 2
            multiLevelAction = MultiReplyOptions.modeFinish
            outgoingText = context.getString(R.string.reply_list_partners)
            authorReplyId = rulePartnerThis.uuid
        }
        Rules.add(rulePartner2)

        return Rules.toPages()
    }

/*
    фабрика ответов для формирования персональной визитки и сбора информации по заказчику
*/
    @Throws(UnsupportedEncodingException::class)
    fun buildContactPages(contactInfo_: AutoReplyRule) : Single<AutoReplyState>{
        // Compared with LOLLIPOP_MR1 (API 22) to choose between each feedback string and its _v4
        // form; below 22 the _v4 resources are used.
        val apiVersion = Build.VERSION.SDK_INT

        // A null phone skips every per-client block below, so no rule gets report recipients,
        // editor, author or contact id from this method.
        val sTarget = contactInfo_.phone //на кого информация о компании
        // The variant's fields carry other data here: varText is the company name, autoReplyId the
        // description and previousAutoReplyId the reply code. A null variant puts the Error 301,
        // 302 and 303 texts into the rules instead.
        val sCompanyName = contactInfo_.variant?.varText ?: "Error 301: Ошибка получения имени"
        val sCompanyDescription = contactInfo_.variant?.autoReplyId ?: "Error 302: Ошибка получения описания"
        val sReplyCodeWas : String = contactInfo_.variant?.previousAutoReplyId ?: "Error 303: Ошибка получения кода"


        // Typed as java.util.ArrayList because buildCompanyReplies requires it. That call appends
        // 7 rules first, then 9 more are added below ending with the main root, so the mapper
        // receives 16 rules.
        val Rules = arrayListOf<AutoReplyRule2>()

        //1.Главный ответ с информацией о компании
        val rule_report_about_company_1 = AutoReplyRule2().apply {
            variants = RealmList()
            incomingText = sCompanyName
            sendConditionType = 1
            isCompany = true
            // A new random UUID on every call, so two runs get different companyId values even for
            // the same company name.
            companyId = UUID.randomUUID().toString()
            outgoingText = context.getString(
                R.string.autoreply_exmpl_text_out_hello_this_company1_5,
                sCompanyName
            )
            priority = 2
        }

        // дополнить данными по клиенту
        if(sTarget!=null){
            // When a target phone exists, the root switches to typeReport and the phone becomes
            // the only report recipient, as well as the editor and author. The same block recurs
            // on the rating rules below, with typeReportSend on the thank-you and limited "5"
            // rules and no multiLevelAction change on the reply-code rule.
            rule_report_about_company_1.multiLevelAction = MultiReplyOptions.typeReport
            rule_report_about_company_1.reportRecipients = RealmList()
            rule_report_about_company_1.reportRecipients?.add(sTarget)
            rule_report_about_company_1.editorNumbers = sTarget
            rule_report_about_company_1.authorNumber = sTarget
            rule_report_about_company_1.authorContactId = contactInfo_.contactId
        }

        // правила компании добавляются в общий список, возвращается идентификатор основного правила
        val RuleForInfo =  buildCompanyReplies(contactInfo_, Rules)

        // Can only be set after buildCompanyReplies returns, since that is when the uuid of the
        // second set's root becomes known; the template below stores the same uuid as its subject.
        rule_report_about_company_1.compareReplyId = RuleForInfo

        // An empty or missing setting skips link building: replyLink and template on contactInfo_
        // stay as they were, and the root gets no compareText.
        val s1 = PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_AUTOREPLY_URL_OR_NUMBER_QRCODE).orEmpty()
        if(s1.isEmpty()) { //если настройках пусто, то QRCode даже не генерируется и шаблон не используется
            AppLog.d(TestTags.getTag(),
                    " - в настройках пусто, нет ссылки или номера QR не надо генерировтаь - ")
        }else {
            // isMobile decides the link form: a phone number becomes a WhatsApp send link, and
            // anything else is used as a URL prefix.
            val bNumber = PrefixUtil.getInstanceLazy().isMobile(s1)
            AppLog.d(
                TestTags.getTag(),
                        " - в настройках сохранен номер = " + bNumber + " - sNumberOrUrl = " + s1
            )
            val sReputation = context.getString(R.string.reputation_o_company)
            // Has the same shape as the root incomingText built in buildCompanyReplies (reputation
            // text, space, name, newline, colon), so when a variant is present both strings match.
            // The link text below differs by wrapping the name in asterisks, which URLEncoder
            // leaves as they are, while spaces become '+' and the newline becomes %0A.
            val sPreUrl =
                sReputation + " " + rule_report_about_company_1.incomingText + "\n:"

            val urlShortLink = if (bNumber) {
                // The '+' is stripped from the normalized number before it goes into phone=, and
                // the message is form-encoded into text=.
                val sNewNumber = PrefixUtil.getInstanceLazy().normalizeNumber(s1)
                AppLog.d(
                    TestTags.getTag(),
                    " - sNewNumber  = $sNewNumber" + "  - "
                )

                "https://api.whatsapp.com/send?" +
                        "phone=" + sNewNumber?.replace("+", "") +
                        "&" +
                        "text=" +
                        URLEncoder.encode(
                            sReputation + " *" + rule_report_about_company_1.incomingText + "*\n:", "UTF-8"
                        )

            } else {

                // The stored value is used verbatim as a prefix, so any query key or separator
                // that must come before the text has to be part of the setting itself.
                s1 + URLEncoder.encode(
                    sReputation +
                            " *" + rule_report_about_company_1.incomingText + "*\n:", "UTF-8"
                )
            }

            // Set only when a link exists; compareText is sPreUrl, without the asterisks used
            // inside the link.
            rule_report_about_company_1.needReportOnCompare = true
            rule_report_about_company_1.compareText = sPreUrl

            //дополнительно добавляем ссылку, которую генерим для QR-Кода
            contactInfo_.replyLink = urlShortLink

            // Replaces any template already on contactInfo_. prefix is the link, subject the
            // second set's root uuid, footer the target phone (possibly null) and header the
            // company name.
            contactInfo_.template = AutoReplyTemplate().also {
                it.prefix = urlShortLink
                it.subject = RuleForInfo
                it.footer = sTarget
                it.header = rule_report_about_company_1.incomingText
            }
        }

        //2.
        val rule_autoreply_2 = AutoReplyRule2().apply {
            // The reply code is both the trigger and compareText. With no variant, it is the 303
            // fallback text.
            incomingText = sReplyCodeWas
            outgoingText = context.getString(R.string.request_for_reputation_send_to_client)
            sendConditionType = 5
            // tagName points at the main root's uuid, while rule_autoreply_min later uses tagName
            // for a different rule's uuid.
            tagName = rule_report_about_company_1.uuid
            compareText = sReplyCodeWas
        }
        if(sTarget!=null){
            rule_autoreply_2.editorNumbers = sTarget
            rule_autoreply_2.authorNumber = sTarget
            rule_autoreply_2.authorContactId = contactInfo_.contactId
        }
        // First of this method's own rules, so it follows the 7 from buildCompanyReplies in the
        // list.
        Rules.add(rule_autoreply_2)

        //3. правила оценок 1-5
        val infoRules3 = mutableListOf<String>()
        // Rating "1" rule, reached from the root's variant "1" and carrying the root's uuid in
        // both inCompanyId and whereUsing; ratings "2" to "4" repeat this pattern.
        val rule_autoreply_3 = AutoReplyRule2().apply {
            incomingText = "1"
            outgoingText = if (apiVersion >= Build.VERSION_CODES.LOLLIPOP_MR1)
                context.getString(R.string.autoreply_gen_feedback_1) else
                context.getString(R.string.autoreply_gen_feedback_1_v4)


            priority = 1
            inCompanyId = rule_report_about_company_1.uuid //такое же как основное правило
            isWorkOnlyInCompany = true
            whereUsing = RealmList()
            //для каких основных правил может применяться:
            whereUsing?.add(rule_report_about_company_1.uuid)
        }
        // дополнить данными по клиенту
        if(sTarget!=null){
            rule_autoreply_3.multiLevelAction = MultiReplyOptions.typeReport
            rule_autoreply_3!!.reportRecipients = RealmList()
            rule_autoreply_3.reportRecipients?.add(sTarget)
            rule_autoreply_3.editorNumbers = sTarget
            rule_autoreply_3.authorNumber = sTarget
            rule_autoreply_3.authorContactId = contactInfo_.contactId
        }
        // infoRules3 collects the uuids of ratings "1" to "4" only; they become the ignoreReplies
        // list of rule_autoreply_min.
        infoRules3.add(rule_autoreply_3.uuid)

        //4. ответ-благодарность
        val message_to_client = context.getString(R.string.thanks_for_callback_reputation_send_director)
        // Shared thank-you step. Ratings "1" to "4" and rule_autoreply_9 each get a variant "1"
        // pointing here, while whereUsing lists only the rating "1" rule.
        val rule_autoreply_3_director = AutoReplyRule2().apply {
            incomingText = "1"
            outgoingText = message_to_client
            priority = 1
            sendConditionType = 4
            inCompanyId = rule_report_about_company_1.uuid
            isWorkOnlyInCompany = true
            whereUsing = RealmList()
            whereUsing?.add(rule_autoreply_3.uuid)
        }
        // дополнить данными по клиенту
        if(sTarget!=null){
            rule_autoreply_3_director.multiLevelAction = MultiReplyOptions.typeReportSend
            rule_autoreply_3_director!!.reportRecipients = RealmList()
            rule_autoreply_3_director.reportRecipients?.add(sTarget)
            rule_autoreply_3_director.editorNumbers = sTarget
            rule_autoreply_3_director.authorNumber = sTarget
            rule_autoreply_3_director.authorContactId = contactInfo_.contactId
        }
        // Root variant "1" leads to the rating "1" rule. The root collects six entries in total,
        // two of them with varText "5" (rule_autoreply_9 and rule_autoreply_min).
        val rule_autoreply_3_4 = AutoReplyEntry().apply {
            autoReplyId = rule_autoreply_3.uuid
            varText = "1"
        }
        rule_report_about_company_1.variants?.add(rule_autoreply_3_4)
        Rules.add(rule_autoreply_3)
        // The thank-you rule becomes the rating "1" rule's only variant, selected by the reply
        // "1".
        val rule_autoreply_director = AutoReplyEntry().apply {
            autoReplyId = rule_autoreply_3_director.uuid
            varText = "1"
        }
        // variants is given a new list here because the apply block did not set it; without it,
        // the safe-call add below would do nothing if the field were null.
        rule_autoreply_3.variants = RealmList()
        rule_autoreply_3.variants ?.add(rule_autoreply_director)
        Rules.add(rule_autoreply_3_director)

        //5.
        val rule_autoreply_4 = AutoReplyRule2().apply{
            incomingText = "2"
            outgoingText = if (apiVersion >= Build.VERSION_CODES.LOLLIPOP_MR1)
                context.getString(R.string.autoreply_gen_feedback_2) else
                context.getString(R.string.autoreply_gen_feedback_2_v4)
                
            priority = 1
            inCompanyId = rule_report_about_company_1.uuid //такое же как основное правило
            isWorkOnlyInCompany = true
            whereUsing = RealmList()
            //для каких основных правил может применяться:
            whereUsing?.add(rule_report_about_company_1.uuid)
        }

        if(sTarget!=null){
            rule_autoreply_4.multiLevelAction = MultiReplyOptions.typeReport
            rule_autoreply_4!!.reportRecipients = RealmList()
            rule_autoreply_4.reportRecipients?.add(sTarget)

            rule_autoreply_4.editorNumbers = sTarget
            rule_autoreply_4.authorNumber = sTarget
            rule_autoreply_4.authorContactId = contactInfo_.contactId
        }
        infoRules3.add(rule_autoreply_4.uuid)
        val rule_autoreply_3_4_no = AutoReplyEntry().apply{
            autoReplyId = rule_autoreply_4.uuid
            varText = "2"
        }
        //добавим в правила компании
        rule_report_about_company_1.variants?.add(rule_autoreply_3_4_no)

        Rules.add(rule_autoreply_4)
        // Rating "2" moves on to the same thank-you rule on reply "1", as do ratings "3", "4" and
        // the first "5" rule.
        val rule_for_advise2 = AutoReplyEntry().apply{
            autoReplyId = rule_autoreply_3_director.uuid
            varText = "1"
        }
        rule_autoreply_4.variants = RealmList()
        rule_autoreply_4.variants?.add(rule_for_advise2)

        //6.
        val rule_autoreply_5 = AutoReplyRule2().apply {
            incomingText = "3"
            outgoingText =
                if (apiVersion >= Build.VERSION_CODES.LOLLIPOP_MR1)
                context.getString(R.string.autoreply_gen_feedback_3)
                else
                    context.getString(R.string.autoreply_gen_feedback_3_v4)


            priority = 1

            inCompanyId = rule_report_about_company_1.uuid
            isWorkOnlyInCompany = true
            whereUsing = RealmList()
            whereUsing?.add(rule_report_about_company_1.uuid)

        }
        if(sTarget!=null){
            rule_autoreply_5.multiLevelAction = MultiReplyOptions.typeReport
            rule_autoreply_5!!.reportRecipients = RealmList()
            rule_autoreply_5.reportRecipients?.add(sTarget)
            rule_autoreply_5.editorNumbers = sTarget
            rule_autoreply_5.authorNumber = sTarget
            rule_autoreply_5.authorContactId = contactInfo_.contactId
        }
        val rule_for_advise = AutoReplyEntry().apply{
            autoReplyId = rule_autoreply_3_director.uuid
            varText = "1"
        }
        rule_autoreply_5.variants = RealmList()
        rule_autoreply_5.variants?.add(rule_for_advise)

        infoRules3.add(rule_autoreply_5.uuid)
        val rule_autoreply_3_4_3 = AutoReplyEntry().apply{
            autoReplyId = rule_autoreply_5.uuid
            varText = "3"
        }
        rule_report_about_company_1.variants?.add(rule_autoreply_3_4_3 )
        Rules.add(rule_autoreply_5)

        //7.
        val rule_autoreply_6 = AutoReplyRule2().apply {
            incomingText = "4"
            outgoingText =
            if (apiVersion >= Build.VERSION_CODES.LOLLIPOP_MR1)
                context.getString(R.string.autoreply_gen_feedback_4)
            else
                context.getString(R.string.autoreply_gen_feedback_4_v4)
            priority = 1
            inCompanyId = rule_report_about_company_1.uuid
            isWorkOnlyInCompany = true
            whereUsing = RealmList()
            whereUsing?.add(rule_report_about_company_1.uuid)
        }
        if(sTarget!=null){
            rule_autoreply_6.multiLevelAction = MultiReplyOptions.typeReport
            rule_autoreply_6!!.reportRecipients = RealmList()
            rule_autoreply_6.reportRecipients?.add(sTarget)
            rule_autoreply_6.editorNumbers = sTarget
            rule_autoreply_6.authorNumber = sTarget
            rule_autoreply_6.authorContactId = contactInfo_.contactId
        }
        infoRules3.add(rule_autoreply_6.uuid)

        val rule_autoreply_3_4_4 = AutoReplyEntry().apply{
            autoReplyId = rule_autoreply_6.uuid
            varText = "4"
        }
        rule_report_about_company_1.variants?.add(rule_autoreply_3_4_4)

        val rule_for_advise3 = AutoReplyEntry().apply {
            autoReplyId = rule_autoreply_3_director.uuid
            varText = "1"
        }
        rule_autoreply_6.variants = RealmList()
        rule_autoreply_6.variants?.add(rule_for_advise3)
        Rules.add(rule_autoreply_6)

        //9.
        val rule_autoreply_9 = AutoReplyRule2().apply {
            // First "5" rule: priority 0 and ignorePeriod 4, a single outgoing text with no
            // API-version switch, and a variant "1" to the thank-you rule.
            incomingText = "5"
            priority = 0
            inCompanyId = rule_report_about_company_1.uuid
            isWorkOnlyInCompany = true
            whereUsing = RealmList()
            whereUsing?.add(rule_report_about_company_1.uuid)
            ignorePeriod = 4
            outgoingText = context.getString(
                R.string.autoreply_gen_feedback_5_5
            )
        }
        val rule_for_advise2_1 = AutoReplyEntry().apply {
            autoReplyId = rule_autoreply_3_director.uuid
            varText = "1"
        }
        rule_autoreply_9.variants = RealmList()
        rule_autoreply_9.variants?.add(rule_for_advise2_1)
        if(sTarget!=null){
            rule_autoreply_9.multiLevelAction = MultiReplyOptions.typeReport
            rule_autoreply_9!!.reportRecipients = RealmList()
            rule_autoreply_9.reportRecipients?.add(sTarget)
            rule_autoreply_9.editorNumbers = sTarget
            rule_autoreply_9.authorNumber = sTarget
            rule_autoreply_9.authorContactId = contactInfo_.contactId
        }
        // Kept so that rule_autoreply_min can reference this rule through its tagName.
        val ReplyId9 = rule_autoreply_9.uuid

        val rule_autoreply_5_9 = AutoReplyEntry().apply {
            autoReplyId = rule_autoreply_9.uuid
            varText = "5"
        }
        rule_report_about_company_1.variants?.add(rule_autoreply_5_9)
        Rules.add(rule_autoreply_9)

        // ответ на "5" с лимитом отправки и списком игнорируемых ответов на оценки
        val rule_autoreply_min = AutoReplyRule2().apply {
            incomingText = "5"
            outgoingText = if (apiVersion >= Build.VERSION_CODES.LOLLIPOP_MR1)
                context.getString(
                R.string.autoreply_gen_feedback_5_for_multi, sCompanyDescription
            ) else
                context.getString(
                    R.string.autoreply_gen_feedback_5_for_multi_v4, sCompanyDescription
                )

            // One AutoReplyRef per uuid in infoRules3, which gives four refs, one for each of
            // ratings "1" to "4".
            val arrayRefs  = arrayListOf<AutoReplyRef>()
            for ( oneRuleId in infoRules3)
            {
                val rule_ignore  = AutoReplyRef().also {
                    it.autoReplyId = oneRuleId
                }
                arrayRefs.add(rule_ignore)
            }

            // Appends to an existing list instead of replacing it, so refs already present on a
            // new rule are kept.
            if (ignoreReplies == null) {
               ignoreReplies = RealmList<AutoReplyRef>().apply {
                    addAll(arrayRefs)
                }
            } else {
                ignoreReplies?.addAll(arrayRefs)
            }

            ignorePeriod = 4

            // Alternate reply text paired with limit, chosen by the same API check as
            // outgoingText.
            textIfLimitReached = if (apiVersion >= Build.VERSION_CODES.LOLLIPOP_MR1)
                context.getString(R.string.autoreply_gen_feedback_5_for_multi_limit) else
                context.getString(R.string.autoreply_gen_feedback_5_for_multi_limit_v4)

            priority = 1
            inCompanyId = rule_report_about_company_1.uuid  //такое же как основное правило
            isWorkOnlyInCompany = true
            whereUsing = RealmList()
            //для каких основных правил может применяться:
            whereUsing?.add(rule_report_about_company_1.uuid)
        }

        if(sTarget!=null){
            rule_autoreply_min.multiLevelAction = MultiReplyOptions.typeReportSend
            rule_autoreply_min!!.reportRecipients = RealmList()
            rule_autoreply_min.reportRecipients?.add(sTarget)
            rule_autoreply_min.editorNumbers = sTarget
            rule_autoreply_min.authorNumber = sTarget
            rule_autoreply_min.authorContactId = contactInfo_.contactId
        }
        //установка лимита отправки

        val mLimitForSend = PrefHelper.getInstance().chatbotLimitSendAutoreply
        // limit comes from the chatbotLimitSendAutoreply preference, read once per call.
        rule_autoreply_min.limit = mLimitForSend

        // Links the limited "5" rule to rule_autoreply_9 through tagName; an empty uuid leaves
        // tagName unchanged.
        if(ReplyId9.isNotEmpty()) {
            rule_autoreply_min.tagName  = ReplyId9
        }
        val rule_autoreply_3_4_9 = AutoReplyEntry().apply{
            autoReplyId = rule_autoreply_min.uuid
            varText = "5"
        }
        rule_report_about_company_1.variants?.add(rule_autoreply_3_4_9)
        Rules.add(rule_autoreply_min)
        // The root goes last, after all six variant entries have been attached to it.
        Rules.add(rule_report_about_company_1)

        // Unlike toPages, this uses SendReplyPairMapper and ReplyListCollector; the pairs arrive
        // in flatMap's emission order.
        return Observable.fromIterable(Rules)
            .flatMap(SendReplyPairMapper)
            .toList()
            .map(ReplyListCollector)
    }

    /**
     * Appends a second rating set to Rules_ and returns its root uuid. The set is ratings "1" to
     * "4", all answering with the thank-you text, then a "5" rule, a limited "5" rule and the
     * root: 7 rules in that order. Rules_ is changed in place, and the fallback texts here use
     * codes 301.1 and 302.1.
     */
    fun buildCompanyReplies(contactInfo_: AutoReplyRule,Rules_:java.util.ArrayList<AutoReplyRule2>) : String {
        val apiVersion = Build.VERSION.SDK_INT

        val sTarget = contactInfo_.phone //на кого информация о компании
        val sCompanyName = contactInfo_.variant?.varText ?: "Error 301.1: Ошибка получения имени"
        val sCompanyDescription = contactInfo_.variant?.autoReplyId ?: "Error 302.1: Ошибка получения описания"
        val sReplyCodeWas = contactInfo_.variant?.previousAutoReplyId
        //1. компания
        val infoRules = mutableListOf<String>()


        // This root sets no priority, and its trigger is the reputation string plus name, newline
        // and colon, the same form as sPreUrl in buildContactPages.
        val rule_report_about_company_1 = AutoReplyRule2().apply {
            variants = RealmList()
            incomingText = context.getString(R.string.reputation_o_company)+" " + sCompanyName + "\n:"
            sendConditionType = 1
            isCompany = true
            companyId = UUID.randomUUID().toString()
            outgoingText = context.getString(
                R.string.autoreply_exmpl_text_out_hello_this_company1_5,
                sCompanyName
            )
        }

        // дополнить данными по клиенту
        if(sTarget!=null){
            rule_report_about_company_1.multiLevelAction = MultiReplyOptions.typeReport
            rule_report_about_company_1!!.reportRecipients = RealmList()
            rule_report_about_company_1.reportRecipients?.add(sTarget)
            rule_report_about_company_1.editorNumbers = sTarget
            rule_report_about_company_1.authorNumber = sTarget
            rule_report_about_company_1.authorContactId = contactInfo_.contactId
        }

        // Captured once and used both in every child's whereUsing and as the return value.
        val sCompanyRuleID = rule_report_about_company_1.uuid
        //2.
        val message_to_client = context.getString(R.string.thanks_for_callback_reputation_send_director)

        // In this set the ratings get no follow-up variants and switch to typeReportSend when a
        // phone exists.
        val rule_autoreply_3 = AutoReplyRule2().apply {
            incomingText = "1"
            outgoingText = message_to_client
            priority = 1
            inCompanyId = rule_report_about_company_1.uuid
            isWorkOnlyInCompany = true
            whereUsing = RealmList()
            //для каких основных правил может применяться:
            whereUsing?.add(sCompanyRuleID)
        }

        // дополнить данными по клиенту
        if(sTarget!=null){
            rule_autoreply_3.multiLevelAction = MultiReplyOptions.typeReportSend
            rule_autoreply_3!!.reportRecipients = RealmList()
            rule_autoreply_3.reportRecipients?.add(sTarget)
            rule_autoreply_3.editorNumbers = sTarget
            rule_autoreply_3.authorNumber = sTarget
            rule_autoreply_3.authorContactId = contactInfo_.contactId
        }
        // infoRules gathers the four rating uuids that the limited "5" rule will ignore.
        infoRules.add(rule_autoreply_3.uuid)
        val rule_autoreply_3_4 = AutoReplyEntry().apply{
            autoReplyId = rule_autoreply_3.uuid
            varText = "1"
        }
        rule_report_about_company_1.variants?.add(rule_autoreply_3_4)
        Rules_.add(rule_autoreply_3)

        val rule_autoreply_4 = AutoReplyRule2().apply {
            incomingText = "2"
            outgoingText = message_to_client
            priority = 1
            inCompanyId = rule_report_about_company_1.uuid
            isWorkOnlyInCompany = true
            whereUsing = RealmList()
            //для каких основных правил может применяться:
            whereUsing?.add(sCompanyRuleID)
        }
        if(sTarget!=null){
            rule_autoreply_4.multiLevelAction = MultiReplyOptions.typeReportSend
            rule_autoreply_4!!.reportRecipients = RealmList()
            rule_autoreply_4.reportRecipients?.add(sTarget)
            rule_autoreply_4.editorNumbers = sTarget
            rule_autoreply_4.authorNumber = sTarget
            rule_autoreply_4.authorContactId = contactInfo_.contactId
        }
        infoRules.add(rule_autoreply_4.uuid)

        val rule_autoreply_4_entry = AutoReplyEntry().apply {
            autoReplyId = rule_autoreply_4.uuid
            varText = "2"
        }
        rule_report_about_company_1.variants?.add(rule_autoreply_4_entry)
        Rules_.add(rule_autoreply_4)


        val rule_autoreply_5 = AutoReplyRule2().apply {
            incomingText = "3"
            outgoingText = message_to_client
            priority = 1
            inCompanyId = rule_report_about_company_1.uuid
            isWorkOnlyInCompany = true
            whereUsing = RealmList()
            //для каких основных правил может применяться:
            whereUsing?.add(sCompanyRuleID)
        }
        if(sTarget!=null){
            rule_autoreply_5.multiLevelAction = MultiReplyOptions.typeReportSend
            rule_autoreply_5!!.reportRecipients = RealmList()
            rule_autoreply_5.reportRecipients?.add(sTarget)
            rule_autoreply_5.editorNumbers = sTarget
            rule_autoreply_5.authorNumber = sTarget
            rule_autoreply_5.authorContactId = contactInfo_.contactId
        }
        infoRules.add(rule_autoreply_5.uuid)



        val rule_autoreply_5_entry = AutoReplyEntry().apply {
            autoReplyId = rule_autoreply_5.uuid
            varText = "3"
        }
        rule_report_about_company_1.variants?.add(rule_autoreply_5_entry)
        Rules_.add(rule_autoreply_5)

        val rule_autoreply_6 = AutoReplyRule2().apply {
            incomingText = "4"
            outgoingText = message_to_client
            priority = 1
            inCompanyId = rule_report_about_company_1.uuid
            isWorkOnlyInCompany = true
            whereUsing = RealmList()
            //для каких основных правил может применяться:
            whereUsing?.add(sCompanyRuleID)
        }
        if(sTarget!=null){
            rule_autoreply_6.multiLevelAction = MultiReplyOptions.typeReportSend
            rule_autoreply_6!!.reportRecipients = RealmList()
            rule_autoreply_6.reportRecipients?.add(sTarget)
            rule_autoreply_6.editorNumbers = sTarget
            rule_autoreply_6.authorNumber = sTarget
            rule_autoreply_6.authorContactId = contactInfo_.contactId
        }
        infoRules.add(rule_autoreply_6.uuid)


        val rule_autoreply_6_entry = AutoReplyEntry().apply {
            autoReplyId = rule_autoreply_6.uuid
            varText = "4"
        }
        rule_report_about_company_1.variants?.add(rule_autoreply_6_entry)
        Rules_.add(rule_autoreply_6)


        //7
        val rule_autoreply_7 = AutoReplyRule2().apply {
            // As in buildContactPages, the first "5" rule has priority 0 and ignorePeriod 4, but
            // here it switches to typeReportSend when a phone exists.
            incomingText = "5"
            priority = 0
            outgoingText = context.getString(R.string.autoreply_gen_feedback_5_5)
            ignorePeriod = 4
            inCompanyId = rule_report_about_company_1.uuid
            isWorkOnlyInCompany = true
            whereUsing = RealmList()
            //для каких основных правил может применяться:
            whereUsing?.add(sCompanyRuleID)
        }
        if(sTarget!=null){
            rule_autoreply_7.multiLevelAction = MultiReplyOptions.typeReportSend
            rule_autoreply_7.reportRecipients = RealmList()
            rule_autoreply_7.reportRecipients?.add(sTarget)
            rule_autoreply_7.editorNumbers = sTarget
            rule_autoreply_7.authorNumber = sTarget
            rule_autoreply_7.authorContactId = contactInfo_.contactId
        }
        // uuid of this "5" rule, stored in the limited rule's tagName below.
        val s = rule_autoreply_7.uuid

        val rule_autoreply_7_entry = AutoReplyEntry().apply {
            autoReplyId = rule_autoreply_7.uuid
            varText = "5"
        }
        rule_report_about_company_1.variants?.add(rule_autoreply_7_entry)
        Rules_.add(rule_autoreply_7)



        // ответ на "5" с лимитом отправки и списком игнорируемых ответов на оценки
        val rule_autoreply_min = AutoReplyRule2().apply {
            incomingText = "5"
            outgoingText = if (apiVersion >= Build.VERSION_CODES.LOLLIPOP_MR1)
                context.getString(
                    R.string.autoreply_gen_feedback_5_for_multi,
                    sCompanyDescription
                ) else
                context.getString(
                    R.string.autoreply_gen_feedback_5_for_multi_v4,
                    sCompanyDescription
                )

            // Four refs, one for each rating uuid from "1" to "4" in infoRules.
            val arrayRefs  = arrayListOf<AutoReplyRef>()
            for ( oneRuleId in infoRules)
            {
                val rule_ignore  = AutoReplyRef().also {
                    it.autoReplyId = oneRuleId
                }
                arrayRefs.add(rule_ignore)
            }

            if (ignoreReplies == null) {
                ignoreReplies = RealmList<AutoReplyRef>().apply {
                    addAll(arrayRefs)
                }
            } else {
                ignoreReplies?.addAll(arrayRefs)
            }

            ignorePeriod = 4
            textIfLimitReached = if (apiVersion >= Build.VERSION_CODES.LOLLIPOP_MR1)
                context.getString(R.string.autoreply_gen_feedback_5_for_multi_limit) else
                context.getString(R.string.autoreply_gen_feedback_5_for_multi_limit_v4)
            priority = 1
            inCompanyId = rule_report_about_company_1.uuid      //такое же как основное правило
            isWorkOnlyInCompany = true
            whereUsing = RealmList()
            //для каких основных правил может применяться:
            whereUsing?.add(rule_report_about_company_1.uuid)
        }

        if(sTarget!=null){
            rule_autoreply_min.multiLevelAction = MultiReplyOptions.typeReportSend
            rule_autoreply_min!!.reportRecipients = RealmList()
            rule_autoreply_min.reportRecipients?.add(sTarget)
            rule_autoreply_min.editorNumbers = sTarget
            rule_autoreply_min.authorNumber = sTarget
            rule_autoreply_min.authorContactId = contactInfo_.contactId
        }
        //установка лимита отправки

        val mLimitForSend = PrefHelper.getInstance().chatbotLimitSendAutoreply
        // Uses the same preference-driven limit as buildContactPages.
        rule_autoreply_min.limit  = mLimitForSend
        if(s.isNotEmpty()) {
            rule_autoreply_min.tagName  = s
        }
        val rule_autoreply_7_9 = AutoReplyEntry().apply {
            autoReplyId = rule_autoreply_min.uuid
            varText = "5"
        }
        rule_report_about_company_1.variants?.add(rule_autoreply_7_9)
        Rules_.add(rule_autoreply_min)

        // Root added last; its uuid is what buildContactPages stores in compareReplyId and in the
        // template subject.
        Rules_.add(rule_report_about_company_1)
        return  sCompanyRuleID
    }





    /**
     * Creates one rule triggered by a random numeric code that answers with the company
     * description, a contact line and a wa.me link to the target. The text and code are stored in
     * a new template on contactInfo_.
     */
    fun buildChatbotVizitkaPages(contactInfo_: AutoReplyRule): Single<AutoReplyState> {
        val sTarget = contactInfo_.phone //на кого информация о компании
        // nextInt(9990) returns 0 to 9989, so the code ranges from 10 to 9999 and always has at
        // least two digits.
        val iUniqueCode = Random().nextInt(9990) + 10  // вставить код ответа
        var sCompanyDescription = contactInfo_.description ?: "Ошибка получения описания"
        var isResized = false
        val iMaxTextLength = MultiReplyOptions.maxLength
        // Descriptions longer than MultiReplyOptions.maxLength are cut to that many characters and
        // flagged; for a limit of 5, "abcdefg" becomes "abcde" and isResized is true.
        if(sCompanyDescription.length > iMaxTextLength ){
            isResized = true
            sCompanyDescription = sCompanyDescription.substring(0,iMaxTextLength)
        }

        val rule_autoreply_vizintka = AutoReplyRule2().apply {
            // A null target becomes an empty string in both branches; a mobile number is
            // normalized, and its '+' is removed before it is appended to wa.me/.
            val sNewNumber : String =
                if (PrefixUtil.getInstanceLazy().isMobile(sTarget)) PrefixUtil.getInstanceLazy().normalizeNumber(
                    sTarget ?: ""
                ) else  sTarget ?: ""

            val sReplyContact  = context.getString(R.string.autoreply_create_chatbot_vizitka_contactinwha)
            incomingText = iUniqueCode.toString()
            outgoingText = sCompanyDescription + sReplyContact+"\n" +
                    "wa.me/" +sNewNumber.replace("+", "")
            //для какого основного ответа это правило использовать
            authorReplyId = contactInfo_.rule?.uuid
        }

        // Unlike the survey rules, no multiLevelAction is set here, though the phone still becomes
        // the single report recipient.
        if(sTarget!=null){
            rule_autoreply_vizintka.editorNumbers = sTarget
            rule_autoreply_vizintka.authorNumber = sTarget
            rule_autoreply_vizintka.authorContactId = contactInfo_.contactId
                rule_autoreply_vizintka.reportRecipients = RealmList()
                rule_autoreply_vizintka.reportRecipients?.add(sTarget)

        }

        // добавить к основной отправке:
        contactInfo_.template = AutoReplyTemplate().apply {

            // Replaces any template on contactInfo_ and copies the rule's full outgoing text into
            // suffix.
            this.suffix = rule_autoreply_vizintka.outgoingText

        }

        // The length notice is appended to the template suffix only, not to the rule's
        // outgoingText.
        if(isResized){
            val sLength = context.getString(R.string.autoreply_create_chatbot_vizitka_verylongtext, iMaxTextLength.toString())
            contactInfo_.template?.suffix = contactInfo_.template?.suffix + sLength
        }

        // вставить код ответа при авто-генерации
        contactInfo_.template?.replyCode = iUniqueCode

        // A one-element list, sent through toPages and so through CheckReplyPairMapper.
        val mutableListOf = mutableListOf(rule_autoreply_vizintka)

        return mutableListOf.toPages()
    }

    /**
     * Builds a fixed menu. "###" starts it, any text walks two typeWait steps, and the info rule
     * offers "0", "1" and "2". The result is per-rule save flags from ReplyCheckMapper, not an
     * AutoReplyState.
     */
    // the names the callers use for the builders below
    fun generateMulti(): Single<MutableList<Boolean>>? = buildCreateReplyPages()?.map { it.toMutableList() }
    /**
     * Delegates unchanged to buildPartnersPages.
     */
    fun generateForText(sText: String): Single<AutoReplyState> = buildPartnersPages(sText)

    /**
     * Assembles nine rules in list order: start, first wait step, last wait step, "00", "000", the
     * info menu, button "1", button "2" and the delete confirmation. For each rule it emits only
     * the Boolean from ReplyCheckMapper. The return type is nullable, but this body always returns
     * a Single.
     */
    fun buildCreateReplyPages(): Single<List<Boolean>>? {

        val Rules = mutableListOf<AutoReplyRule2>()
        //Стартовое правило
        val rule_autoreply_start = AutoReplyRule2().apply{
            variants = RealmList()
            isCompany = true
            incomingText = "###"
            outgoingText = context.getString(R.string.reply_create_start_reput_company)
            multiLevelAction = MultiReplyOptions.typeAnswer
        }

        //2 правило
        val rule_autoreply_first_empty = AutoReplyRule2().apply {
            incomingText = "1"
            sendConditionType = 4
            isWorkOnlyInCompany = true
            multiLevelAction = MultiReplyOptions.typeWait
            variants = RealmList()
            outgoingText =
                context.getString(R.string.reply_create_start_reput_company_2)
            // The child names its parent through addReplyId, while the parent's variants entry
            // names the child; every link in this menu is set in both directions.
            addReplyId(rule_autoreply_start.uuid)
        }

        val rule_autoreply_start_entry = AutoReplyEntry().apply {
            autoReplyId = rule_autoreply_first_empty.uuid
            varText = context.getString(R.string.reply_variant_inc_text_any)
        }
        rule_autoreply_start.variants?.add(rule_autoreply_start_entry)

        // 2.1  - конечное правило
        val rule_autoreply_last_empty = AutoReplyRule2().apply{
            isWorkOnlyInCompany = true
            incomingText = context.getString(R.string.reply_variant_inc_text_any)
            sendConditionType = 4
            outgoingText = context.getString(R.string.reply_create_end_reput_company)
            multiLevelAction = MultiReplyOptions.typeWait
            addReplyId(rule_autoreply_first_empty.uuid)
        }

        val rule_autoreply_first_entry = AutoReplyEntry().apply {
            autoReplyId = rule_autoreply_last_empty.uuid
            varText = context.getString(R.string.reply_variant_inc_text_any)
        }
        // The first wait rule's variants was set in its apply block, so this add takes effect.
        rule_autoreply_first_empty.variants?.add(rule_autoreply_first_entry)
        Rules.add(rule_autoreply_start)
        Rules.add(rule_autoreply_first_empty)
        Rules.add(rule_autoreply_last_empty)

        //правило для навигации
        val rule_autoreply_6 = AutoReplyRule2().apply {
            incomingText = "00"
            outgoingText = context.getString(R.string.reply_navigation_back_to_menu)
            navigationActionType = MultiReplyOptions.maxVariants
        }
        val rule_autoreply_7 = AutoReplyRule2().apply {
            incomingText = "000"
            outgoingText = context.getString(R.string.reply_navigation_youexit)
        }
        // Added before their addReplyId calls further down; the list holds the same objects and
        // mapping only happens on subscription, so the mapper still sees those later changes.
        Rules.add(rule_autoreply_6)
        Rules.add(rule_autoreply_7)


        val rule_reput_company_to_list = AutoReplyRule2().apply {
            variants = RealmList()
            isCompany = true
            incomingText = context.getString(R.string.reply_info_info)
            textIfNoVariants = context.getString(R.string.reply_info_if_not_variants)
            outgoingText = context.getString(R.string.reply_info_please_select_categories)
        }
//0 выйти
            rule_autoreply_7.addReplyId(rule_reput_company_to_list.uuid)
            // Menu variant "0" leads to the "000" exit rule.
            rule_reput_company_to_list.addVariant(
                "0",
                rule_autoreply_7.uuid
            )
//1
        val rule_autoreply_2_button = AutoReplyRule2().apply {
            incomingText = "1"
            outgoingText = context.getString(R.string.reply_info_about_created_reply)
            multiLevelAction = MultiReplyOptions.modeSkip
            isWorkOnlyInCompany = true
        }
        rule_reput_company_to_list.addVariant(
            "1",
            rule_autoreply_2_button.uuid
        )
        rule_autoreply_2_button.addReplyId(rule_reput_company_to_list.uuid)
        //2 удалить все автоответы
        val rule_autoreply_3_button = AutoReplyRule2().apply {
            incomingText = "2"
            outgoingText = context.getString(R.string.reply_info_you_realy_delete_allreply)
            isWorkOnlyInCompany = true
        }
        rule_reput_company_to_list.addVariant(
            "2",
            rule_autoreply_3_button.uuid
        )
        rule_autoreply_3_button.addReplyId(rule_reput_company_to_list.uuid)
        // 2,1 правило для удаения всех автоответов пользователя
        val rule_autoreply_3_button_des = AutoReplyRule2().apply {
            incomingText = context.getString(R.string.reply_info_delete_yes)
            outgoingText = context.getString(R.string.reply_info_deleted)
            multiLevelAction = MultiReplyOptions.modeClear
            isWorkOnlyInCompany = true
        }
        rule_autoreply_3_button.addVariant(
           rule_autoreply_3_button_des.incomingText ?: "Yes",
            rule_autoreply_3_button_des.uuid
        )
        rule_autoreply_3_button_des.addReplyId(rule_autoreply_3_button.uuid)

        //00 возврат в меню
        rule_autoreply_3_button.addVariant(
            "00",
            rule_autoreply_6.uuid
        )
        rule_autoreply_6.addReplyId(rule_autoreply_3_button.uuid)
        //0 выйти
        rule_autoreply_3_button.addVariant(
            "0",
            rule_autoreply_7.uuid
        )
        rule_autoreply_7.addReplyId(rule_autoreply_3_button.uuid)


        // The menu and its buttons are added only after all of their variants and parent links are
        // set.
        Rules.add(rule_reput_company_to_list)
        Rules.add(rule_autoreply_2_button)
        Rules.add(rule_autoreply_3_button)
        Rules.add(rule_autoreply_3_button_des)



        // toList yields the flags in emission order without the rules, so a false here cannot be
        // traced back to a specific rule.
        return Observable.fromIterable(Rules)
            .flatMap(ReplyCheckMapper)
            .toList()

    }


}
