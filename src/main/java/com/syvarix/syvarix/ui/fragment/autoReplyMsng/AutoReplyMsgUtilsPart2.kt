/*
 * Caches auto-reply rules per contact number, deletes them, and builds the QR target from
 * settings. loadAndCacheRules fills the cache, and deleteRulesFor reads it. So deleteRulesFor
 * finds rules only after a successful load for the same number. The cache is shared by every
 * caller of instance.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule as Contact
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.PrefixUtil
import com.syvarix.syvarix.utils.TestTags
import io.reactivex.Observable
import io.reactivex.Single

/*
* Запросы к БД - списки правил, удаление
* Работа с QR, определение номера/ссылки для генерации кода
* */
class AutoReplyMsgUtilsPart2 {

    /*
    * Кэш правил
    * Ключ - номер контакта
    * Значение - список правил автоматического ответа для этого номера
    * */
    var cache: MutableMap<String, List<AutoReplyRule2>>? = null

    private object SingletonHolder {
        val instance = AutoReplyMsgUtilsPart2()
    }

    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so the holder's object is created once, on
         * first access.
         */
        private val instanceLazy: Lazy<AutoReplyMsgUtilsPart2> = lazy { SingletonHolder.instance }
        val instance: AutoReplyMsgUtilsPart2 by instanceLazy
    }

    //Загрузить правила для номера и запомнить их в кэше, если они найдены
    fun loadAndCacheRules(numberContact: String): Observable<Pair<Int, List<AutoReplyRule2>>> {
        return AutoReplyMsgUtils.instance
            .loadRepliesByAuthor(numberContact)
            .map { pair ->
                if (pair.first == 1) {
                    // The map is created on the first load whose status is 1. Any other status
                    // leaves the cache unchanged.
                    if (cache == null) { cache = mutableMapOf() }
                    cache?.put(numberContact, pair.second)
                }
                pair
            }
    }

    //Удалить закэшированные правила (автоматические ответы) для указанного номера
    fun deleteRulesFor(numberContact: String, contactInfo: Contact): Single<Pair<Int, String>> {
        // Result codes: -1 if nothing was ever cached, 0 if this number has no cached rules, and 1
        // with the count of deleteRule results otherwise.
        if (cache == null) {
            return Single.just(Pair(-1, "Нечего удалять"))
        }
        val rules = cache?.get(numberContact)

        if (rules.isNullOrEmpty()) {
            return Single.just(Pair(0, "Нечего удалять"))
        }

        val m = Observable.fromIterable(rules).flatMap {
            val originRule = it
            // Before a rule's deletion is requested, its uuid is removed from the contact's reply
            // ids and variants.
            contactInfo.getReplyIds()?.remove(originRule.getUuid())
            contactInfo.getVariants()?.remove(originRule.getUuid())
            return@flatMap AutoReplyMsgUtils.instance.deleteRule(originRule)
        }
            .toList().map {
                cache?.remove(numberContact)
                return@map Pair(1, it.size.toString())
            }

        return m
    }

    //Ссылка или номер для QR-кода из настроек, номер превращается в ссылку wa.me
    val qrTarget: String
        get() {
            var result = ""
            val targetUrlOrNumber =
                PrefHelper.getInstance().getString(PrefHelper.Key.KEY_AUTOREPLY_URL_OR_NUMBER_QRCODE) ?: ""
            if (targetUrlOrNumber.isEmpty()) {
                AppLog.logger.e(
                    TestTags.getQrCodeGenerationTag(),
                    " - в настройках пусто, нет ссылки или номера QR не надо генерировтаь - "
                )
            } else {
                // Whether the setting is a mobile number decides the format.
                val isNumber = PrefixUtil.getInstance().isMobile(targetUrlOrNumber)
                AppLog.logger.e(
                    TestTags.getQrCodeGenerationTag(),
                    " - в настройках сохранен номер = $isNumber - sNumberOrUrl = $targetUrlOrNumber"
                )
                // A value recognised as mobile, such as 79001234567, becomes wa.me/79001234567.
                // Anything else, such as a URL, is returned unchanged.
                result = if (isNumber) "wa.me/$targetUrlOrNumber" else targetUrlOrNumber
            }
            return result
        }
}
