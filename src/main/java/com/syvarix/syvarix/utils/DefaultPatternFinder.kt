/*
 * Fetches the default pattern for the configured type and category, returning null when none
 * matches. The incoming integer is ignored.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function
import io.realm.Realm

class DefaultPatternFinder(
    private val type: Int,
    private val category: Int
) : Function<Int, SmsPattern?> {

    override fun apply(t: Int): SmsPattern? {
        // use closes the Realm afterwards, so copyFromRealm detaches the result to keep it
        // readable.
        return Realm.getDefaultInstance().use { realm ->
            realm.where(SmsPattern::class.java)
                .equalTo("type", type)
                .equalTo("category", category)
                .equalTo("isDefaultPattern", true)
                .findFirst()?.let { realm.copyFromRealm(it) }
        }
    }
}
