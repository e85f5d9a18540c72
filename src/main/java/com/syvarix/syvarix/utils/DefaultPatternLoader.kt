package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function
import io.realm.Realm

/**
 * Функция, которая, если все прошло ок, то возвращает paттерн,
 * а если по типу и категории ничего не нашли, то null.
 */
class DefaultPatternLoader(
    private val type: Int,
    private val category: Int
) : Function<Int, SmsPattern?> {

    /**
     * Matches on type, category and isDefaultPattern = true. Gives null when nothing matches. The
     * Realm is closed when use returns.
     */
    override fun apply(t: Int): SmsPattern? = Realm.getDefaultInstance().use { realm ->
        realm.where(SmsPattern::class.java)
            .equalTo("type", type)
            .equalTo("category", category)
            .equalTo("isDefaultPattern", true)
            .findFirst()?.let { realm.copyFromRealm(it) }
    }
}
