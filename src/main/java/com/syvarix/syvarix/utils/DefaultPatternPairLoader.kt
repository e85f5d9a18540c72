package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function
import io.realm.Realm

/**
 * Функция, которая, если все прошло ок, то возвращает пару (1, paттерн),
 * а если по типу и категории ничего не нашли, то (0, null).
 */
class DefaultPatternPairLoader(
    private val type: Int,
    private val category: Int
) : Function<Int, Pair<Int, SmsPattern?>> {

    /**
     * Same query as DefaultPatternLoader. The result is wrapped so callers can branch on the first
     * value.
     */
    override fun apply(t: Int): Pair<Int, SmsPattern?> {
        val pattern = Realm.getDefaultInstance().use { realm ->
            realm.where(SmsPattern::class.java)
                .equalTo("type", type)
                .equalTo("category", category)
                .equalTo("isDefaultPattern", true)
                .findFirst()?.let { realm.copyFromRealm(it) }
        }

        // 0 means no default pattern for this type and category, with null second. 1 means one was
        // found.
        return if (pattern == null) {
            0 to null
        } else {
            1 to pattern
        }
    }
}
