package com.syvarix.syvarix.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.CallLogPosition
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.messaging.template.MessageFormat
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.realm.Realm
import org.jetbrains.anko.longToast
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

class PatternUtil {

    private fun createProfileObservable(): Observable<Pair<Int, BusinessCard?>> {
        return Observable.just(1).map(FirstPatternFinder)
    }
    private fun hasTemplate(pattern: SmsPattern): Observable<Boolean> {
        return Observable.just(1).map(PatternExistsChecker(pattern)).map { true }
    }
    private fun checkPattern(pattern: SmsPattern): Observable<Boolean> {
        return Observable.just(pattern).map(PatternSaveStep(pattern)).map { true }
    }
    private fun buildProfileText(profile: BusinessCard, category: Int): Observable<String> {
        AppLog.logger.e("Profile", Gson().toJson(profile))
        // WhatsApp profiles are built from name, address, phone and WhatsApp. All other categories
        // use lead, site, Viber and Telegram.
        return if (category == PatternType.whatsAppCategory) {
            Observable.just(profile).map(ProfileNameStep(profile))
                    .map(ProfileAddressStep(profile))
                    .map(ProfilePhoneStep(profile))
                    .map(ProfileWhatsAppStep(profile))
        } else {
            Observable.just(profile).map(ProfileLeadStep(profile))
                    .map(ProfileSiteStep(profile))
                    .map(ProfileViberStep(profile))
                    .map(ProfileTelegramStep(profile))
        }
    }
    private fun buildProfileTextFor(profile: BusinessCard, context: Context?): Observable<String> {
        return Observable.just(context).map(CallContentBuilder(context, profile))
    }
    fun fromAutoReply(autoReply: AutoReplyRule2): SmsPattern {
        val pattern = SmsPattern()
        // A null outgoing text becomes an empty string, so text is never null.
        pattern.text = autoReply.outgoingText ?: ""
        pattern.sidPatternIntegra = autoReply.tagName
        pattern.fileName = autoReply.fileName
        pattern.fileLocation = autoReply.fileLocation
        pattern.fileHave = autoReply.hasFile
        pattern.fileSeparate = autoReply.isSeparateFile
        pattern.needSendVCard = autoReply.isNeedSendVcard
        // The limit flag takes the rule's active state.
        pattern.limit = autoReply.isActive
        pattern.sidPatternIntegra = autoReply.tagName
        pattern.numberForEdits = autoReply.editorNumbers
        pattern.mdFileList = autoReply.mdFiles
        return pattern
    }
    fun loadPatternById(id: String): Observable<Pair<Int, SmsPattern?>> {
        return Observable.just(1).map(PatternByIdLoader(id)).doOnNext(PatternPairStep)
    }
    fun loadAllPatterns(): Observable<List<SmsPattern>> {
        return Observable.just(1).map(AllPatternsLoader).map(MutableListCopier)
    }
    fun loadPatternsByCategory(category: Int): Observable<List<SmsPattern>> {
        return Observable.just(1).map(CategoryPatternLoader(category)).map(MutableListMapper)
    }
    fun loadSortedPatterns(category: Int, sortType: Int): Observable<List<SmsPattern?>?> {

        // Yields null, not an empty list, when the category load fails, because the error consumer
        // leaves the stored reference unset.
        return Observable.just(1).map(object: Function<Int, MutableList<SmsPattern?>?> {
            override fun apply(t: Int): MutableList<SmsPattern?>? {
                var sorted: MutableList<SmsPattern?>? = null
                // The inner chain runs synchronously, so the result is stored before it is returned
                loadPatternsByCategory(category)
                    .map(object:Function<MutableList<SmsPattern?>, MutableList<SmsPattern?>> {
                        override fun apply(t: MutableList<SmsPattern?>): MutableList<SmsPattern?> {
                            // Keeps only patterns whose type equals sortType, so mixing up type
                            // and category constants gives an empty result.
                            val filtered = t.filter { pattern -> pattern?.type == sortType}.toMutableList()
                            return (filtered.sortedWith(ReverseRankComparator) as MutableList<SmsPattern?>)
                        }
                    }).subscribe(ListRefStorer { ref -> sorted = ref }, Consumer { ex -> Log.d("Ptrn", "An error while loading sms patterns $ex") })
                return sorted
            }
        })
    }
    fun loadPatternNames(): Observable<List<String>> {
        return Observable.just(1)
            .map(UnsyncedPatternLoader)
            .map(PatternNameList)
            .map(NameListCopier)
    }
    @SuppressLint("CheckResult")
    fun checkTemplateAndNotify(wrapper: CallLogPosition, ptrLog: Context?): Boolean {
        // The query and all reads of the result happen before the instance is closed. After close
        // only the null check is used, which is why a live object can be returned as a boolean.
        val realm = Realm.getDefaultInstance()
        var pattern: SmsPattern? = null
         try {
             pattern = realm.where(SmsPattern::class.java)
                 .equalTo("type", wrapper.call.type)
                 .equalTo("category", wrapper.position)
                 .equalTo("isDefaultPattern", true)
                 .findFirst() as SmsPattern?
             AppLog.logger.e(
                 TAG, "Number ${wrapper.call.number}, type ${wrapper.call
                     .type}, category ${wrapper.position} is there a template = ${pattern != null}"
             )
             // Every position other than smsCategory is reported as WhatsApp.
             val categoryTitle = if (wrapper.position == PatternType.smsCategory) "SMS" else "WhatsApp"
             // Both the toast and the notification are shown only when no default template
             // matches, help toasts are on and a context is given.
             if (pattern == null && PrefHelper.instance.isHelpToastEnabled && ptrLog != null) {
                 when(wrapper.call.type) {
                     1 -> ptrLog.longToast(ptrLog.resources.getString(R.string.error_send_template_incoming, categoryTitle))
                     2 -> ptrLog.longToast(ptrLog.resources.getString(R.string.error_send_template_outgoing, categoryTitle))
                     CallLogItem.code -> ptrLog.longToast(ptrLog.resources.getString(R.string.error_send_template_outgoing_answ, categoryTitle))
                     else -> ptrLog.longToast(ptrLog.resources.getString(R.string.error_send_template_missed, categoryTitle))
                 }
                 // The notification text follows the same call-type branches as the toast.
                 val text = when(wrapper.call.type) {
                     1 -> ptrLog.getString(R.string.error_send_template_incoming_n, categoryTitle)
                     2 -> ptrLog.getString(R.string.error_send_template_outgoing_n, categoryTitle)
                     CallLogItem.code -> ptrLog.getString(R.string.error_send_template_outgoing_p, categoryTitle)
                     else -> ptrLog.getString(R.string.error_send_template_missed_n, categoryTitle)
                 }
                 NotificationUtil(ptrLog).showEmptyPatternsNotification(text, wrapper.position)
             }
             // The event is logged for the SMS category even without a context, with an empty
             // message.
             if (pattern == null && wrapper.position == PatternType.smsCategory) {
                 EventLogger.instance.logEvent(wrapper.call.callId, EventLogger.statusNone, ptrLog?.resources?.getString(R.string.event_error_send_template) ?: "")
             }
         } finally {
             realm.close()
         }
         // True only when a default template exists for this call type and category.
         return pattern != null
    }

    fun savePattern(pattern: SmsPattern): Observable<Boolean> {
        return Observable.just(pattern)
            .flatMap(object : Function<SmsPattern, Observable<Boolean>> {
                override fun apply(t: SmsPattern): Observable<Boolean> {
                        // Only default patterns pass through checkPattern. Others go on with
                        // false, and the chain still ends in true.
                        return if (t.isDefaultPattern) {
                            checkPattern(pattern)
                        } else {
                            Observable.just(false)
                        }
                }
            })
            .map(SpecialPatternSaver(pattern))
            .doOnNext(SpecialPatternSaveLogger)
            .map { true }
    }

    /**
     * The refresh event is published before the save runs.
     */
    fun savePatternObservable(pattern: SmsPattern): Observable<Boolean> {
        return Observable.just(pattern)
            .doOnNext(PatternRefreshEventPublisher)
            .flatMap(object: Function<SmsPattern, Observable<Boolean>> {
                override fun apply(item: SmsPattern): Observable<Boolean> {
                    return savePattern(item)
                }
            })
    }

    fun checkCashBackPattern() {
        Observable.just(createProfileObservable())
            .flatMap(CashBackChecker)
            .subscribe(Consumer{ pair ->
                if(pair.first == 1 && pair.second != null)
                    createCashBackPattern(pair.second!!)
                AppLog.logger.e("PtrnCashBack", " - check pattern cash ok - ")
                        },  CashBackCheckErrorLogger)
    }

    fun clearAllPatterns(): Observable<Boolean> {
        // The "all" value is only a trigger for the chain, and the result is always true once the
        // deletion step returns.
        return Observable.just("all")
            .map(DeleteAllPatternsAction)
            .doOnNext(DeleteAllPatternsLogger)
            .map { true }
    }

    fun deletePattern(id: String): Observable<Boolean> {
        return Observable.just(id)
            .map(DeletePatternByIdAction(id))
            .doOnNext(DeletePatternLogger)
            .map { true }
    }

    fun clearDefaultPatterns(): Observable<Boolean> {
        return Observable.just("")
            .flatMap(DefaultPatternRemover)
            .map(DefaultPatternCleanup)
            .flatMap(DefaultPatternSaver)
            .map(DefaultPatternResult)
    }

    fun getAllPatterns(): Observable<List<SmsPattern?>> {
        return Observable.just("")
            .flatMap(TemplateFetcher)
            .map(AllPatternsMapper)
            .map(AllPatternsCopier)
    }

    fun cleanupPatterns() {
        Observable.just("")
            .flatMap(CleanupStep)
            .flatMap(CleanupSaver)
            .subscribe(CleanupSuccess, CleanupError)
    }

    @SuppressLint("CheckResult")
    fun syncPatterns() {
        Observable.just("")
            .flatMap(SyncStep)
            .flatMap(SyncSaver)
            .subscribe(SyncSuccess, SyncError)
    }
    fun createCashBackPattern(profile: BusinessCard) {
        Observable.just("cashback")
            .flatMap({t ->
                loadPatternById(t)
            })
            .flatMap({pair ->
                if(pair.second == null) {
                    val pattern = SmsPattern()
                    pattern.sidPatternIntegra = "cashback"
                    pattern.category = PatternType.outgoingAnsweredType
                    pattern.text = ""
                    pattern.needSendVCard = false
                    // Since this is not a default pattern, savePattern skips checkPattern.
                    pattern.isDefaultPattern = false
                    pattern.fileSeparate = true
                    pattern.needShow = false
                    pattern.category = PatternType.outgoingAnsweredType
                    // Phone, WhatsApp and site must be non-null. A null throws inside flatMap and
                    // goes to the error handler. Empty values drop their line. Company "A",
                    // description "B", phone "", WhatsApp "123" and site "" give "A\nB" and then a
                    // WhatsApp line ending in 123.
                    pattern.text = "${profile.company}\n${profile.description}${if(profile.phone!!.isEmpty()) "" else "\n"+profile.phone}${if(profile.whatsapp!!.isEmpty()) "" else "\nWhatsApp: wa.me/" + profile.whatsapp}${if(profile.site!!.isEmpty()) "" else "\nНаш сайт: " + profile.site}"
                    AppLog.logger.e("PtrnCashBack", " - New text for spec ptr = ${pattern.text} - ") 
                    savePattern(pattern)
                }
                else {
                    Observable.just(true)
                }
            })
            .subscribe(CashBackSaveLogger, SpecialPatternSaveErrorHandler)
    }
    fun countFilePatterns(): Int {
        val realm = Realm.getDefaultInstance()
        val patterns = try {
            // The results are copied out of Realm before the instance is closed, so the list stays
            // readable afterwards.
            realm.copyFromRealm(realm.where(SmsPattern::class.java)
                .equalTo("category", PatternType.whatsAppCategory)
                .equalTo("file_have", true)
                .findAll()) as List<SmsPattern>? ?: emptyList()
        } finally {
            realm.close()
        }
        // Counts WhatsApp-category patterns that have a file, and yields 0 when the query returns
        // null.
        return patterns.size
    }
    fun validatePatterns(patterns: List<SmsPattern>): Observable<Boolean> {
        return Observable
            .just("1")
            .flatMap({ _ -> hasTemplate(patterns[0])})
            .map(PatternListChecker(patterns))
            .map(PatternListLogger)
            .doOnNext(EventBusNotifier)
            .map { true }
    }
    fun checkAllTemplates(ptrLog: Context?): Observable<Boolean> {
        return Observable
            .just(PatternType.smsCategory, PatternType.whatsAppCategory)
            .map(AllTemplatesChecker(ptrLog))
            .toList()
            .map(TemplateErrorHandler)
            .map(TemplateErrorHandler2)
            .toObservable()
            .doOnNext(TemplateSuccessLogger)
            .map { true }
    }
    /**
     * The default type reuses the smsCategory constant, whose value 0 equals smsType.
     */
    fun loadPattern(category: Int, type: Int = PatternType.smsCategory): Observable<SmsPattern?> {
        return Observable.just(1).map(PatternLoader(category, type)).doOnNext(PatternLoadLogger(category))
            .flatMap(PatternNullFallback).map(PatternPassThrough)
    }
    fun loadPatternWithStatus(category: Int, type: Int): Observable<Pair<Int, SmsPattern?>> {
        return Observable.just(1).map(PatternWithStatusLoader(category, type))
    }
    fun loadPatternByIds(category: Int, type: Int): Observable<SmsPattern?> {
        return Observable.just(1).map(
                PatternByIdsLoader(category, type)
        ).doOnNext(PatternByIdsLogger)
    }

    fun loadPatternsForProfile(profile: BusinessCard, headers: MessageFormat, type: Int): Observable<List<SmsPattern?>> {
        // One load is made for each of these four call types, in this order.
        return Observable.just(1, CallLogItem.code, 3, 2)
            .map(ProfilePatternLoader(headers, type))
            .toList()
            .toObservable()
            .zipWith(buildProfileText(profile, type), ProfilePatternCollector)
    }

    fun loadPatternsForProfileWithContext(profile: BusinessCard, headers: MessageFormat, type: Int, ptrLog: Context?): Observable<List<SmsPattern?>> {
        return Observable.just(1, CallLogItem.code, 3, 2)
            .map(ProfileContextLoader(headers, type))
            .toList()
            .toObservable()
            .zipWith(buildProfileTextFor(profile, ptrLog), ProfileContextCollector)
    }

    /**
     * Copies the listed fields one by one. mdFileList is assigned, so the copy shares the same
     * list object as the source.
     */
    fun copyPattern(pattern: SmsPattern): SmsPattern {
        val copy = SmsPattern()
        copy.type = pattern.type
        copy.category = pattern.category
        copy.text = pattern.text
        copy.numberForEdits = pattern.numberForEdits
        copy.needShow = pattern.needShow
        copy.fileSeparate = pattern.fileSeparate
        copy.fileHave = pattern.fileHave
        copy.fileLocation = pattern.fileLocation
        copy.fileName = pattern.fileName
        copy.mdFileList = pattern.mdFileList
        copy.jsonArrayMdFile = pattern.jsonArrayMdFile
        copy.isDefaultPattern = pattern.isDefaultPattern
        copy.needSendVCard = pattern.needSendVCard
        copy.sidPatternIntegra = pattern.sidPatternIntegra
        copy.numberForEdits = pattern.numberForEdits
        copy.lastTimeSent = pattern.lastTimeSent
        copy.todaySent = pattern.todaySent
        copy.limit = pattern.limit
        copy.altJson = pattern.altJson
        return copy
    }



    class PatternType {
        companion object {
            /**
             * Type and category values overlap (0 and 1 appear in both groups), so compare each
             * constant only with its own field.
             */
            val smsType = 0
            val whatsAppType = 1
            val incomingType = 3
            val outgoingType = 5
            val outgoingAnsweredType = 6
            val smsCategory = 0
            val whatsAppCategory = 1
        }

    }
    private object InstanceHolder {
        val INSTANCE = PatternUtil()
    }
    companion object {
        private const val TAG = "PatternUtil"
        /**
         * Kotlin's lazy defaults to synchronized initialization, so every caller gets the same
         * instance.
         */
        private val instanceLazy = lazy { PatternUtil() }
        val instance: PatternUtil by instanceLazy
        val tag : String get() = TAG
    }
}
