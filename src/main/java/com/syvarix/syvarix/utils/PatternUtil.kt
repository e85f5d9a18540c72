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

class PatternUtil {
    class PlainCompanyFormatter(private val card: BusinessCard): Function<BusinessCard, String> {
        override fun apply(t: BusinessCard): String {
            // With company "A" and description "B" the result is "\nA\nB".
            return "\n" + card.company + "\n" + card.description
        }
    }

    class BoldCompanyFormatter(private val card: BusinessCard): Function<BusinessCard, String> {
        override fun apply(t: BusinessCard): String {
            // With company "A" and description "B" the result is "\n*A*\nB".
            return "\n*" + card.company + "*\n" + card.description
        }
    }

    class DefaultPatternBuilder(private val format: MessageFormat, private val category: Int): Function<Int, SmsPattern> {
        override fun apply(t: Int): SmsPattern {
            val pattern = SmsPattern()
            // Type 1 maps to prefix, 2 to suffix and 3 to body; any other value maps to separator.
            // The same number is stored as the pattern type.
            pattern.text = when(t) {
                1 -> format.prefix
                2 -> format.suffix
                3 -> format.body
                else -> format.separator
            }
            // The text is rewritten only when the default locale's language is "ru"; other locales
            // keep the format text unchanged.
            if ("ru" != Locale.getDefault().language) {
                AppLog.logger.info("RepRusEng\u043f", " - - - - НЕ требуется - - - - - ")
            } else {
                AppLog.logger.info("RepRusEng\u043f", " - - - - - - - - - - ")
                AppLog.logger.info("RepRusEng\u043f", " - start text = ${pattern.text} - ")
                AppLog.logger.info("RepRusEng\u043f", " - - - - - - - - - - ")
                pattern.text= TextScrambler().scrambleText(pattern.text)
                AppLog.logger.info("RepRusEng\u043f", " - - - - - - - - - - ")
                AppLog.logger.info("RepRusEng\u043f", " - save text = ${pattern.text} - ")
                AppLog.logger.info("RepRusEng\u043f", " - - - - - - - - - - ")
            }
            pattern.type = t
            // Patterns built here are marked default, while GeneratedPatternBuilder marks them
            // non-default.
            pattern.isDefaultPattern = true
            pattern.category = category
            return pattern
        }
    }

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
                pattern.text= TextScrambler().scrambleText(pattern.text)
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

    class PhoneAppender(private val card: BusinessCard): Function<String, String> {
        override fun apply(t: String): String {
            // A null phone throws here; an empty one adds nothing. With "Hi" and "123" the result
            // is "Hi\n123".
            return t + if (card.phone!!.isEmpty()) "" else "\n" + card.phone
        }
    }

    class PhoneAppender2(private val card: BusinessCard): Function<String, String> {
        override fun apply(t: String): String {
            return t + if (card.phone!!.isEmpty()) "" else "\n" + card.phone
        }
    }

    class WhatsAppAppender(private val card: BusinessCard): Function<String, String> {
        override fun apply(t: String): String {
            // With number "123" this appends "\nWhatsApp: wa.me/123".
            return t + if (card.whatsapp!!.isEmpty()) "" else "\nWhatsApp: wa.me/" + card.whatsapp
        }
    }

    class SiteAppender(private val card: BusinessCard): Function<String, String> {
        override fun apply(t: String): String {
            return t + if (card.site!!.isEmpty()) "" else "\n" + card.site
        }
    }

    class SiteEmojiAppender(private val card: BusinessCard): Function<String, String> {
        override fun apply(t: String): String {
            return t + if (card.site!!.isEmpty()) "" else "\n\uD83D\uDC49 " + card.site
        }
    }

    class PatternTypeResetter(private val card: SmsPattern): Function<SmsPattern, Unit> {
        override fun apply(item: SmsPattern) {
            // This clears the default flag on every pattern sharing the constructor pattern's
            // category and type; the argument is not read.
            Realm.getDefaultInstance().use {realm ->
                val result = realm.where(SmsPattern::class.java)
                        .equalTo("category", card.category)
                        .equalTo("type", card.type)
                        .equalTo("isDefaultPattern", true)
                        .findAll()
                // All flags are cleared in one transaction, so either every match is updated or
                // none is.
                realm.executeTransaction{
                    for (pattern in result) {
                        pattern.isDefaultPattern = false
                    }
                    it.copyToRealmOrUpdate(result)
                }
            }
        }
    }

    class DefaultPatternResetter(private val pattern: SmsPattern): Function<Int, Unit> {
        override fun apply(item: Int) {
            // Unlike PatternTypeResetter, this clears defaults across the whole category, whatever
            // their type.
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

    object PatternTextAppender: BiFunction<List<SmsPattern>, String, List<SmsPattern>> {
        override fun apply(t: List<SmsPattern>, text: String): List<SmsPattern> {
            for (pattern in t) {
                // Each pattern is changed in place and the same list is returned; an empty list
                // comes back untouched.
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

    object UpdatePatternNotifier:  Consumer<Unit> {
        override fun accept(t: Unit?) {
            // The update event is posted for every item, including a null one.
            EventBus.instanceLazy.postUpdatePatternState()
        }
    }

    object PairIgnorer: Consumer<Pair<Int, SmsPattern?>> {
        override fun accept(t: Pair<Int, SmsPattern?>?) {
            // do nothing.
        }
    }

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

    class CategoryComparator<T>: Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            // This orders by the `type` field. It throws ClassCastException if an element is not
            // an SmsPattern.
            val category1 = (o1 as SmsPattern).type
            val category2 = (o2 as SmsPattern).type
            return compareValues(category1, category2)
        }
    }

    class DefaultPatternComparator<T>(private val comparator: Comparator<T>): Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            // The wrapped comparator decides first; the default flag only breaks its ties.
            val diff = comparator.compare(o1, o2)
            if (diff != 0) {
                return diff
            }
            val default1 = (o1 as SmsPattern).isDefaultPattern
            val default2 = (o2 as SmsPattern).isDefaultPattern
            // The arguments are swapped so a default pattern (true) sorts before a non-default one
            // of the same type.
            return compareValues(default2, default1)
        }

    }

    class SidPatternFinder(private val sidPatternIntegra: String): Function<Int, Pair<Int, SmsPattern?>> {
        override fun apply(item: Int): Pair<Int, SmsPattern?> {
            val result = Realm.getDefaultInstance().use { realm ->
                var foundResult = realm.where(SmsPattern::class.java)
                        .equalTo("sidpatternintegra", sidPatternIntegra, Case.INSENSITIVE)
                        .findFirst()
                if (foundResult != null) {
                    // The match is copied out of Realm because the instance closes when `use`
                    // returns; the managed object could not be read after that.
                    foundResult = realm.copyFromRealm(foundResult)
                }
                foundResult
            }
            // The first value is 1 when a pattern matched and 0 when none did, so callers can
            // branch on the number without a null check.
            val fluent = if (result == null) {0} else {1}
            return Pair(fluent, result)
        }

    }
}
