/*
 * Builds, loads, saves and resets SMS and WhatsApp message patterns kept in Realm, with each
 * operation exposed as an RxJava Observable that starts from Observable.just and chains small
 * Function and Consumer objects. Profile patterns are made in two stages: four patterns are built
 * from the sections of a MessageFormat, then zipped with a contact text built from a BusinessCard,
 * and that text is appended to each pattern. Saving a default pattern first clears the default
 * flag on stored patterns of the same category, or of the same category and type, before the save
 * step runs. Each Realm access opens the default instance and closes it in the same method, and
 * the class is shared through a lazily created singleton in the companion. PatternType holds the
 * type constants (call kind) and the category constants (channel), whose numbers overlap.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.messaging.template.MessageFormat
import com.syvarix.syvarix.model.bus.EventBus
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.realm.Case
import io.realm.Realm
import java.util.Comparator
import java.util.Locale
import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.CallLogPosition
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import org.jetbrains.anko.longToast
import kotlin.jvm.internal.Ref

/**
 * Declares no properties, so a single shared instance can serve every caller.
 */
class PatternUtil {
    /**
     * Produces the plain start of the contact text: newline, company, newline, description. It
     * reads the card given to the constructor and ignores the mapped item, which buildProfileText
     * sets to the same profile. For example, company "A" and description "B" give "\nA\nB".
     */
    class PlainCompanyFormatter(private val card: BusinessCard): Function<BusinessCard, String> {
        override fun apply(t: BusinessCard): String {
            return "\n" + card.company + "\n" + card.description
        }
    }

    /**
     * Same as the plain formatter, but wraps the company in asterisks, which WhatsApp renders as
     * bold. For example, company "A" and description "B" give "\n*A*\nB".
     */
    class BoldCompanyFormatter(private val card: BusinessCard): Function<BusinessCard, String> {
        override fun apply(t: BusinessCard): String {
            return "\n*" + card.company + "*\n" + card.description
        }
    }

    /**
     * Maps a section number to a new default pattern: 1 takes the prefix, 2 the suffix, 3 the
     * body, and any other number the separator. The number becomes the pattern type, and the
     * category comes from the constructor.
     */
    class DefaultPatternBuilder(private val format: MessageFormat, private val category: Int): Function<Int, SmsPattern> {
        override fun apply(t: Int): SmsPattern {
            val pattern = SmsPattern()
            pattern.text = when(t) {
                1 -> format.prefix
                2 -> format.suffix
                3 -> format.body
                else -> format.separator
            }
            // Only under a Russian default locale is the chosen text passed through
            // TextFormatter.scrambleText, with the before and after values logged. Under other
            // locales the text is stored unchanged.
            if ("ru" != Locale.getDefault().language) {
                AppLog.logger.info("RepRusEng\u043f", " - - - - НЕ требуется - - - - - ")
            } else {
                AppLog.logger.info("RepRusEng\u043f", " - - - - - - - - - - ")
                AppLog.logger.info("RepRusEng\u043f", " - start text = ${pattern.text} - ")
                AppLog.logger.info("RepRusEng\u043f", " - - - - - - - - - - ")
                pattern.text= TextFormatter().scrambleText(pattern.text)
                AppLog.logger.info("RepRusEng\u043f", " - - - - - - - - - - ")
                AppLog.logger.info("RepRusEng\u043f", " - save text = ${pattern.text} - ")
                AppLog.logger.info("RepRusEng\u043f", " - - - - - - - - - - ")
            }
            // The type is set from the same number that chose the section, so the stored type
            // always names the section it holds.
            pattern.type = t
            pattern.isDefaultPattern = true
            pattern.category = category
            return pattern
        }
    }

    /**
     * Identical to DefaultPatternBuilder except that the patterns it builds are not marked as
     * default. The context-based profile loader uses it.
     */
    class GeneratedPatternBuilder(private val format: MessageFormat, private val category: Int): Function<Int, SmsPattern> {
        override fun apply(t: Int): SmsPattern {
            val pattern = SmsPattern()
            pattern.text = when(t) {
                1 -> format.prefix
                2 -> format.suffix
                3 -> format.body
                else -> format.separator
            }
            if ("ru" != Locale.getDefault().language) {
                AppLog.logger.info("RepRusEng\u043f", " - - - - НЕ требуется - - - - - ")
            } else {
                AppLog.logger.info("RepRusEng\u043f", " - - - - - - - - - - ")
                AppLog.logger.info("RepRusEng\u043f", " - start get 2 text = ${pattern.text} - ")
                AppLog.logger.info("RepRusEng\u043f", " - - - - - - - - - - ")
                pattern.text= TextFormatter().scrambleText(pattern.text)
                AppLog.logger.info("RepRusEng\u043f", " - - - - - - - - - - ")
                AppLog.logger.info("RepRusEng\u043f", " - save gen 2 text = ${pattern.text} - ")
                AppLog.logger.info("RepRusEng\u043f", " - - - - - - - - - - ")
            }
            pattern.type = t
            pattern.isDefaultPattern = false
            pattern.category = category
            return pattern
        }
    }

    /**
     * Appends a newline and the phone number only when the number is non-empty. A null phone
     * throws at the !! operator.
     */
    class PhoneAppender(private val card: BusinessCard): Function<String, String> {
        override fun apply(t: String): String {
            return t + if (card.phone!!.isEmpty()) "" else "\n" + card.phone
        }
    }

    class PhoneAppender2(private val card: BusinessCard): Function<String, String> {
        override fun apply(t: String): String {
            return t + if (card.phone!!.isEmpty()) "" else "\n" + card.phone
        }
    }

    /**
     * Adds a WhatsApp click-to-chat line built from the card's number when that number is
     * non-empty. For example, "123" adds a line ending in "/123". A null value throws at the !!
     * operator.
     */
    class WhatsAppAppender(private val card: BusinessCard): Function<String, String> {
        override fun apply(t: String): String {
            return t + if (card.whatsapp!!.isEmpty()) "" else "\nWhatsApp: wa.me/" + card.whatsapp
        }
    }

    /**
     * Appends the site on its own line when the site is non-empty. A null site throws at the !!
     * operator.
     */
    class SiteAppender(private val card: BusinessCard): Function<String, String> {
        override fun apply(t: String): String {
            return t + if (card.site!!.isEmpty()) "" else "\n" + card.site
        }
    }

    /**
     * Like SiteAppender, but puts an emoji and a space before the site.
     */
    class SiteEmojiAppender(private val card: BusinessCard): Function<String, String> {
        override fun apply(t: String): String {
            return t + if (card.site!!.isEmpty()) "" else "\n\uD83D\uDC49 " + card.site
        }
    }

    /**
     * Clears the default flag on every stored pattern that shares the constructor pattern's
     * category and type. The mapped item is ignored. The query runs outside the transaction, but
     * the flags can only be changed inside executeTransaction. The use block closes the Realm
     * afterwards.
     */
    class PatternTypeResetter(private val card: SmsPattern): Function<SmsPattern, Unit> {
        override fun apply(item: SmsPattern) {
            Realm.getDefaultInstance().use {realm ->
                val result = realm.where(SmsPattern::class.java)
                        .equalTo("category", card.category)
                        .equalTo("type", card.type)
                        .equalTo("isDefaultPattern", true)
                        .findAll()
                realm.executeTransaction{
                    for (pattern in result) {
                        pattern.isDefaultPattern = false
                    }
                    it.copyToRealmOrUpdate(result)
                }
            }
        }
    }

    /**
     * Clears the default flag on every default pattern in the constructor pattern's category,
     * whatever its type. This is wider than PatternTypeResetter, which also matches on type.
     */
    class DefaultPatternResetter(private val pattern: SmsPattern): Function<Int, Unit> {
        override fun apply(item: Int) {
            Realm.getDefaultInstance().use { realm ->
                val result = realm.where(SmsPattern::class.java)
                        .equalTo("isDefaultPattern", true)
                        .equalTo("category", pattern.category)
                        .findAll()
                realm.executeTransaction {
                    for (defaultPattern in result) {
                        defaultPattern.isDefaultPattern = false
                    }
                    it.copyToRealmOrUpdate(result)
                }
            }
        }
    }

    /**
     * Appends the same text to every pattern in place and returns the same list object. For
     * example, "Hi" followed by "\nA\nB" becomes "Hi\nA\nB".
     */
    object PatternTextAppender: BiFunction<List<SmsPattern>, String, List<SmsPattern>> {
        override fun apply(t: List<SmsPattern>, text: String): List<SmsPattern> {
            for (pattern in t) {
                val finalText = pattern.text + text
                pattern.text = finalText
            }
            return t
        }
    }

    object PatternTextAppender2: BiFunction<List<SmsPattern>, String, List<SmsPattern>> {
        override fun apply(t: List<SmsPattern>, text: String): List<SmsPattern> {
            for (pattern in t) {
                val finalText = pattern.text + text
                pattern.text = finalText
            }
            return t
        }
    }

    /**
     * Posts a pattern-update event on the event bus. deletePattern runs it after the delete step.
     */
    object UpdatePatternNotifier:  Consumer<Unit> {
        override fun accept(t: Unit?) {
            EventBus.instance.postUpdatePatternState()
        }
    }

    /**
     * A no-op consumer, so loadPatternById's doOnNext has no side effect.
     */
    object PairIgnorer: Consumer<Pair<Int, SmsPattern?>> {
        override fun accept(t: Pair<Int, SmsPattern?>?) {
            // do nothing.
        }
    }

    /**
     * Ignores its input and always returns true.
     */
    object AcceptAllA: Function<Unit, Boolean> {
        override fun apply(t: Unit): Boolean {
            return true
        }

    }

    object AcceptAllB: Function<Unit, Boolean> {
        override fun apply(t: Unit): Boolean {
            return true
        }

    }

    object AcceptAllC: Function<Unit, Boolean> {
        override fun apply(t: Unit): Boolean {
            return true
        }

    }

    /**
     * Orders patterns by their type field, ascending. Both arguments must be SmsPattern, or the
     * cast throws ClassCastException.
     */
    class CategoryComparator<T>: Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            val category1 = (o1 as SmsPattern).type
            val category2 = (o2 as SmsPattern).type
            return compareValues(category1, category2)
        }
    }

    /**
     * Uses the wrapped comparator first; on a tie, default patterns come first. For example, o1
     * default and o2 not gives compareValues(false, true), which is negative, so o1 sorts ahead.
     */
    class DefaultPatternComparator<T>(private val comparator: Comparator<T>): Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            val diff = comparator.compare(o1, o2)
            if (diff != 0) {
                return diff
            }
            val default1 = (o1 as SmsPattern).isDefaultPattern
            val default2 = (o2 as SmsPattern).isDefaultPattern
            return compareValues(default2, default1)
        }

    }

    /**
     * Finds the first pattern whose integration id matches, ignoring case. It returns (1, pattern)
     * when a pattern is found and (0, null) when none is.
     */
    class SidPatternFinder(private val sidPatternIntegra: String): Function<Int, Pair<Int, SmsPattern?>> {
        override fun apply(item: Int): Pair<Int, SmsPattern?> {
            val result = Realm.getDefaultInstance().use { realm ->
                var foundResult = realm.where(SmsPattern::class.java)
                        .equalTo("sidpatternintegra", sidPatternIntegra, Case.INSENSITIVE)
                        .findFirst()
                if (foundResult != null) {
                    // The match is copied out of Realm so that it stays readable after the use
                    // block closes the instance.
                    foundResult = realm.copyFromRealm(foundResult)
                }
                foundResult
            }
            val fluent = if (result == null) {0} else {1}
            return Pair(fluent, result)
        }

    }

    /**
     * Emits one status/card pair. checkCashBackPattern treats a first value of 1 together with a
     * non-null card as a found profile.
     */
    private fun createProfileObservable(): Observable<Pair<Int, BusinessCard?>> {
        return Observable.just(1).map(FirstPatternFinder)
    }
    /**
     * Clears every default in the pattern's category, then emits true. validatePatterns calls this
     * before saving.
     */
    private fun hasTemplate(pattern: SmsPattern): Observable<Boolean> {
        return Observable.just(1).map(DefaultPatternResetter(pattern)).map { true }
    }
    /**
     * Clears defaults that share the pattern's category and type, then emits true. savePattern
     * calls this for default patterns.
     */
    private fun checkPattern(pattern: SmsPattern): Observable<Boolean> {
        return Observable.just(pattern).map(PatternTypeResetter(pattern)).map { true }
    }
    /**
     * Logs the profile as JSON, then builds the contact text; the order of the map steps sets the
     * order of the lines. With company "A", description "B", site "", phone "5" and whatsapp "",
     * the non-WhatsApp branch yields "\nA\nB\n5".
     */
    private fun buildProfileText(profile: BusinessCard, category: Int): Observable<String> {
        AppLog.logger.e("Profile", Gson().toJson(profile))
        return if (category == PatternType.whatsAppCategory) {
            Observable.just(profile).map(BoldCompanyFormatter(profile))
                    .map(SiteEmojiAppender(profile))
                    .map(PhoneAppender(profile))
                    .map(WhatsAppAppender(profile))
        } else {
            // This branch uses the top-level WhatsAppAppender of the utils package, not the nested
            // class.
            Observable.just(profile).map(PlainCompanyFormatter(profile))
                    .map(SiteAppender(profile))
                    .map(PhoneAppender2(profile))
                    .map(com.syvarix.syvarix.utils.WhatsAppAppender(profile))
        }
    }
    private fun buildProfileTextFor(profile: BusinessCard, context: Context?): Observable<String> {
        // The context must be non-null, or the !! operator throws before the Observable is built.
        return Observable.just(context!!).map(CallContentBuilder(context, profile)) as Observable<String>
    }
    /**
     * A null outgoing text becomes an empty string. Type, category and the default flag are not
     * set here, so they keep SmsPattern's initial values.
     */
    fun fromAutoReply(autoReply: AutoReplyRule2): SmsPattern {
        val pattern = SmsPattern()
        pattern.text = autoReply.outgoingText ?: ""
        pattern.sidPatternIntegra = autoReply.tagName
        pattern.fileName = autoReply.fileName
        pattern.fileLocation = autoReply.fileLocation
        pattern.fileHave = autoReply.hasFile
        pattern.fileSeparate = autoReply.isSeparateFile
        pattern.needSendVCard = autoReply.needSendVcard
        pattern.limit = autoReply.limit
        pattern.sidPatternIntegra = autoReply.tagName
        pattern.numberForEdits = autoReply.editorNumbers
        pattern.mdFileList = autoReply.mdFiles
        return pattern
    }
    /**
     * Emits (0, null) when no pattern has the id, so callers must check the first value or the
     * nullness of the second.
     */
    fun loadPatternById(id: String): Observable<Pair<Int, SmsPattern?>> {
        return Observable.just(1).map(SidPatternFinder(id)).doOnNext(PairIgnorer)
    }
    fun loadAllPatterns(): Observable<List<SmsPattern>> {
        return Observable.just(1).map(SortedPatternsLoader).map(MutableListCopier)
    }
    fun loadPatternsByCategory(category: Int): Observable<List<SmsPattern>> {
        return Observable.just(1).map(CategoryPatternLoader(category)).map(MutableListMapper)
    }
    fun loadSortedPatterns(category: Int, sortType: Int): Observable<List<SmsPattern?>?> {

        // Yields an empty list when the category load fails, because the error consumer leaves the
        // stored reference unset.
        return Observable.just(1).map(object: Function<Int, MutableList<SmsPattern?>?> {
            override fun apply(t: Int): MutableList<SmsPattern?>? {
                val sorted = Ref.ObjectRef<List<SmsPattern>>()
                // The inner chain runs synchronously, so the result is stored before it is returned
                loadPatternsByCategory(category)
                    .map(object:Function<List<SmsPattern>, List<SmsPattern>> {
                        override fun apply(t: List<SmsPattern>): List<SmsPattern> {
                            // Keeps only patterns of the requested type, then sorts them. For
                            // example, types [1, 2, 1] with sortType 1 leave two patterns.
                            val filtered = t.filter { pattern -> pattern.type == sortType}.toMutableList()
                            return filtered.sortedWith(ReverseRankComparator())
                        }
                    }).subscribe(ListRefStorer(sorted), Consumer { ex -> Log.d("Ptrn", "An error while loading sms patterns $ex") })
                // A null element means the error consumer ran or nothing was emitted, and an empty
                // list is returned instead.
                return (sorted.element ?: mutableListOf<SmsPattern>()) as MutableList<SmsPattern?>?
            }
        })
    }
    fun loadPatternNames(): Observable<List<String>> {
        return Observable.just(1)
            .map(UnsyncedPatternLoader)
            .map(ToNamesMapper)
            .map(MutableCopyMapper)
    }
    /**
     * Looks up the default pattern for the call's type, with the call position as category, and
     * returns whether one exists. When none exists, help toasts are enabled and a context is
     * given, it shows a toast and a notification chosen by call type: 1 incoming, 2 outgoing,
     * CallLogItem.code outgoing answered, anything else missed.
     */
    @SuppressLint("CheckResult")
    fun checkTemplateAndNotify(wrapper: CallLogPosition, ptrLog: Context?): Boolean {
        // The managed pattern is only read inside try, because the Realm closes in finally; the
        // return value uses only its nullness.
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
             // Any position other than the SMS category is labelled WhatsApp.
             val categoryTitle = if (wrapper.position == PatternType.smsCategory) "SMS" else "WhatsApp"
             if (pattern == null && PrefHelper.instance.isHelpToastEnabled() && ptrLog != null) {
                 // The when branches are checked in order, so if CallLogItem.code equals 1 or 2,
                 // the earlier branch wins.
                 when(wrapper.call.type) {
                     1 -> ptrLog.longToast(ptrLog.resources.getString(R.string.error_send_template_incoming, categoryTitle))
                     2 -> ptrLog.longToast(ptrLog.resources.getString(R.string.error_send_template_outgoing, categoryTitle))
                     CallLogItem.code -> ptrLog.longToast(ptrLog.resources.getString(R.string.error_send_template_outgoing_answ, categoryTitle))
                     else -> ptrLog.longToast(ptrLog.resources.getString(R.string.error_send_template_missed, categoryTitle))
                 }
                 val text = when(wrapper.call.type) {
                     1 -> ptrLog.getString(R.string.error_send_template_incoming_n, categoryTitle)
                     2 -> ptrLog.getString(R.string.error_send_template_outgoing_n, categoryTitle)
                     CallLogItem.code -> ptrLog.getString(R.string.error_send_template_outgoing_p, categoryTitle)
                     else -> ptrLog.getString(R.string.error_send_template_missed_n, categoryTitle)
                 }
                 NotificationUtil(ptrLog).createEmptyPatternsNotification(text, wrapper.position)
             }
             // A missing SMS template is logged to the event log with status none even when no
             // context is given, using an empty message in that case.
             if (pattern == null && wrapper.position == PatternType.smsCategory) {
                 EventLogger.instance.logEvent(wrapper.call.callId, EventLogger.statusNone, ptrLog?.resources?.getString(R.string.event_error_send_template) ?: "")
             }
         } finally {
             realm.close()
         }
         return pattern != null
    }

    /**
     * Only a default pattern triggers the reset of same-category, same-type defaults. Both
     * branches emit exactly one boolean, so SaveTemplateMapper runs once, then the saved event is
     * published and true is emitted.
     */
    fun savePattern(pattern: SmsPattern): Observable<Boolean> {
        return Observable.just(pattern)
            .flatMap(object : Function<SmsPattern, Observable<Boolean>> {
                override fun apply(t: SmsPattern): Observable<Boolean> {
                        return if (t.isDefaultPattern) {
                            checkPattern(pattern)
                        } else {
                            Observable.just(false)
                        }
                }
            })
            .map(SaveTemplateMapper(pattern))
            .doOnNext(PatternSavedEventPublisher)
            .map { true }
    }

    /**
     * The default flag is flipped before the save runs.
     */
    fun savePatternObservable(pattern: SmsPattern): Observable<Boolean> {
        // doOnNext runs before flatMap, so savePattern reads the toggled flag and resets other
        // defaults only when the new value is default.
        return Observable.just(pattern)
            .doOnNext(PatternActiveToggler)
            .flatMap(object: Function<SmsPattern, Observable<Boolean>> {
                override fun apply(item: SmsPattern): Observable<Boolean> {
                    return savePattern(item)
                }
            })
    }

    /**
     * The outer just emits the inner Observable itself, and PatternPairPassThrough flattens it.
     * The log line runs for every pair, found or not.
     */
    fun checkCashBackPattern() {
        Observable.just(createProfileObservable())
            .flatMap(PatternPairPassThrough)
            .subscribe(Consumer{ pair ->
                if(pair.first == 1 && pair.second != null)
                    createCashBackPattern(pair.second!!)
                AppLog.logger.e("PtrnCashBack", " - check pattern cash ok - ")
                        },  CashBackCheckErrorLogger)
    }

    /**
     * Deletes through DeleteAllPatternsAction, then publishes the refresh event and emits true.
     */
    fun clearAllPatterns(): Observable<Boolean> {
        return Observable.just("all")
            .map(DeleteAllPatternsAction)
            .doOnNext(PatternRefreshEventPublisher)
            .map { true }
    }

    /**
     * Deletes through DeletePatternByIdAction, then notifies through UpdatePatternNotifier.
     */
    fun deletePattern(id: String): Observable<Boolean> {
        return Observable.just(id)
            .map(DeletePatternByIdAction(id))
            .doOnNext(UpdatePatternNotifier)
            .map { true }
    }

    /**
     * Chains a template fetch, a parse and a save of the parsed patterns, and passes the final
     * boolean on unchanged.
     */
    fun clearDefaultPatterns(): Observable<Boolean> {
        return Observable.just("")
            .flatMap(TemplateFetcherWithFallback)
            .map(TemplatePatternParser)
            .flatMap(NonEmptyPatternSaver)
            .map(BooleanIdentity)
    }

    fun getAllPatterns(): Observable<List<SmsPattern?>> {
        return Observable.just("")
            .flatMap(TemplateFetcher)
            .map(PatternJsonParser)
            .map(PatternListLogger)
    }

    /**
     * Subscribes immediately and returns nothing, so callers cannot observe success; results go
     * only to the two consumers.
     */
    fun cleanupPatterns() {
        Observable.just("")
            .flatMap(LoadAllPatternsMapper)
            .flatMap(UploadTemplatesMapper)
            .subscribe(TemplateSavedConsumer, PostTemplateErrorHandler)
    }

    @SuppressLint("CheckResult")
    fun syncPatterns() {
        Observable.just("")
            .flatMap(PatternListFetcher)
            .flatMap(PatternListUploadMapper)
            .subscribe(PatternUploadSuccessLogger, PatternUpdateErrorHandler)
    }
    /**
     * Creates the hidden cashback pattern only when no pattern has that integration id. The lookup
     * ignores case, so any casing of the id counts as existing.
     */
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
                    // Because the pattern is not default, savePattern skips the reset and saves it
                    // directly.
                    pattern.isDefaultPattern = false
                    pattern.fileSeparate = true
                    pattern.needShow = false
                    pattern.category = PatternType.outgoingAnsweredType
                    // Unlike the builders, this text has no leading newline. For example, company
                    // "A", description "B", phone "5", whatsapp "" and site "" give "A\nB\n5". A
                    // non-empty site is added after a fixed label.
                    pattern.text = "${profile.company}\n${profile.description}${if(profile.phone!!.isEmpty()) "" else "\n"+profile.phone}${if(profile.whatsapp!!.isEmpty()) "" else "\nWhatsApp: wa.me/" + profile.whatsapp}${if(profile.site!!.isEmpty()) "" else "\nНаш сайт: " + profile.site}"
                    AppLog.logger.e("PtrnCashBack", " - New text for spec ptr = ${pattern.text} - ") 
                    savePattern(pattern)
                }
                else {
                    Observable.just(true)
                }
            })
            .subscribe(SpecialPatternSaveLogger, SpecialPatternSaveErrorHandler)
    }
    /**
     * Counts WhatsApp-category patterns that carry a file. They are copied out of Realm before it
     * closes in finally.
     */
    fun countFilePatterns(): Int {
        val realm = Realm.getDefaultInstance()
        val patterns = try {
            realm.copyFromRealm(realm.where(SmsPattern::class.java)
                .equalTo("category", PatternType.whatsAppCategory)
                .equalTo("file_have", true)
                .findAll()) as List<SmsPattern>? ?: emptyList()
        } finally {
            realm.close()
        }
        return patterns.size
    }
    /**
     * The list must not be empty, because patterns[0] is read to choose the category whose
     * defaults are cleared. The whole list is saved after the clear, then the event bus is
     * notified.
     */
    fun validatePatterns(patterns: List<SmsPattern>): Observable<Boolean> {
        return Observable
            .just("1")
            .flatMap({ _ -> hasTemplate(patterns[0])})
            .map(ConstantListSupplier(patterns))
            .map(RealmPatternSaver)
            .doOnNext(EventBusNotifier)
            .map { true }
    }
    /**
     * toList waits for both categories, SMS then WhatsApp, before their pattern lists are merged
     * into one list and saved together.
     */
    fun checkAllTemplates(ptrLog: Context?): Observable<Boolean> {
        return Observable
            .just(PatternType.smsCategory, PatternType.whatsAppCategory)
            .map(BuildTemplatesMapper(ptrLog))
            .toList()
            .map(MergeListsMapper as Function<List<List<SmsPattern>>, List<SmsPattern>>)
            .map(SaveTemplatesMapper)
            .toObservable()
            .doOnNext(PatternUploadedEventPublisher)
            .map { true }
    }
    /**
     * The default category reuses the smsCategory constant, whose value 0 equals smsType.
     */
    fun loadPattern(type: Int, category: Int = PatternType.smsCategory): Observable<SmsPattern?> {
        // Loads the default pattern for the type and category and runs the missing-pattern check
        // on it. AutoReplyPatternResolver then replaces it through flatMap before it is passed on.
        return (Observable.just(1).map(DefaultPatternLoader(type, category)).doOnNext(DefaultPatternMissingChecker(type)) as Observable<SmsPattern>)
            .flatMap(AutoReplyPatternResolver).map(PatternPassThrough) as Observable<SmsPattern?>
    }
    fun loadPatternWithStatus(type: Int, category: Int): Observable<Pair<Int, SmsPattern?>> {
        return Observable.just(1).map(DefaultPatternPairLoader(type, category))
    }
    fun loadPatternByIds(type: Int, category: Int): Observable<SmsPattern?> {
        return Observable.just(1).map(
                DefaultPatternFinder(type, category)
        ).doOnNext(NoOpPatternConsumer)
    }

    /**
     * Builds four default patterns for section numbers 1, CallLogItem.code, 3 and 2, using the
     * type argument as their category. toList gathers all four, and zipWith pairs that single list
     * with the single contact text, so one list is emitted. For example, prefix "Hi" plus contact
     * text "\nA\nB" gives "Hi\nA\nB".
     */
    fun loadPatternsForProfile(profile: BusinessCard, headers: MessageFormat, type: Int): Observable<List<SmsPattern?>> {
        return Observable.just(1, CallLogItem.code, 3, 2)
            .map(DefaultPatternBuilder(headers, type))
            .toList()
            .toObservable()
            .zipWith(buildProfileText(profile, type), PatternTextAppender)
    }

    /**
     * Same flow, but the patterns are not default and the contact text comes from
     * CallContentBuilder, which needs a non-null context.
     */
    fun loadPatternsForProfileWithContext(profile: BusinessCard, headers: MessageFormat, type: Int, ptrLog: Context?): Observable<List<SmsPattern?>> {
        return Observable.just(1, CallLogItem.code, 3, 2)
            .map(GeneratedPatternBuilder(headers, type))
            .toList()
            .toObservable()
            .zipWith(buildProfileTextFor(profile, ptrLog), PatternTextAppender2)
    }

    /**
     * Copies the listed fields onto a new object; fields not listed keep SmsPattern's initial
     * values.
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

    /** Nothing to release: every method here closes the Realm it opens. */
    fun close() {}
    fun createPatternForReply(autoReply: AutoReplyRule2): SmsPattern = fromAutoReply(autoReply)
    /**
     * The filter drops a missing result, so the stream completes without emitting anything.
     */
    fun findPatternByName(name: String): Observable<SmsPattern> = loadPatternById(name).filter { it.second != null }.map { it.second!! }
    fun getTagList(): Observable<List<String>> = loadPatternNames()
    fun getTagNames(): Observable<List<String>> = loadPatternNames()
    fun getPattern(type: Int): Observable<SmsPattern?> = loadPattern(type)
    fun savePattern2(pattern: SmsPattern): Observable<Boolean> = savePattern(pattern)
    /**
     * Pairs the save result with the same list that was passed in.
     */
    fun savePatterns(patterns: List<SmsPattern>): Observable<Pair<Boolean, List<SmsPattern>>> =
        validatePatterns(patterns).map { Pair(it, patterns) }
    fun getPatternForIntegration(id: String): Observable<Pair<Int, SmsPattern?>> = loadPatternById(id)
    @Suppress("UNCHECKED_CAST")
    fun getPatternForCall(type: Int, category: Int): Observable<SmsPattern> = loadPattern(type, category) as Observable<SmsPattern>
    @Suppress("UNCHECKED_CAST")
    fun getPatternForJournal(type: Int, category: Int): Observable<SmsPattern> = loadPatternByIds(type, category) as Observable<SmsPattern>



    /**
     * Type and category numbers overlap: smsType and smsCategory are both 0, and whatsAppType and
     * whatsAppCategory are both 1. A value alone does not say which kind it is. Each alias below
     * returns one of these same values.
     */
    class PatternType {
        /** The category of a new pattern before one is chosen. */
        object NOTYPE { val value = -1 }
        /** The type whose contact text is the advertisement signature of an SMS. */
        object AD { val key = smsType }
        companion object {
            val smsType = 0
            val whatsAppType = 1
            val incomingType = 3
            val outgoingType = 5
            val outgoingAnsweredType = 6
            val smsCategory = 0
            val whatsAppCategory = 1
            val SMS_TYPE = smsType
            val WHATSAPP_TYPE = whatsAppType
            @get:JvmName("smsTypeAlias") val SmsType get() = smsType
            val WhatsappType = whatsAppType
            @get:JvmName("smsCategoryAlias") val SmsCategory get() = smsCategory
            val sms = smsCategory
            val whatsApp = whatsAppCategory
            @JvmName("smsTypeFun") fun getSmsType() = smsType
            @JvmName("whatsAppTypeFun") fun getWhatsAppType() = whatsAppType
            fun smsType() = smsType
            fun defaultType() = smsType
            /**
             * Returns 1, which equals whatsAppType and whatsAppCategory.
             */
            fun massSendMode() = 1
        }

    }
    /**
     * Despite the function names, both return category constants.
     */
    object Category {
        fun smsType() = PatternType.smsCategory
        fun whatsAppType() = PatternType.whatsAppCategory
    }
    object Templates {
        /** The messenger limit of CRM sends is a messenger (WhatsApp-type) limit. */
        fun integrationLimit() = PatternType.whatsAppType
    }
    object PatternCategory {
        object SMS { val value = PatternType.smsCategory }
    }
    /**
     * Returns the same singleton as the companion.
     */
    object Holder {
        val instance get() = PatternUtil.instance
    }
    /**
     * The lazy delegate creates the instance on first access, with synchronized initialization by
     * default. Every accessor below returns that one instance.
     */
    companion object {
        private const val TAG = "PatternUtil"
        private val instanceLazyRef = lazy { PatternUtil() }
        val instance: PatternUtil by instanceLazyRef
        val instanceLazy: PatternUtil get() = instance
        @JvmName("instanceFun") fun getInstance() = instance
        @JvmName("instanceLazyFun") fun getInstanceLazy() = instance
        fun instance() = instance
        val tag : String get() = TAG
    }
}
