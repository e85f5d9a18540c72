/*
 * Turns a null default-pattern lookup into an exception naming the type; non-null patterns pass
 * silently.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Consumer

class DefaultPatternMissingChecker(private val type: Int) : Consumer<SmsPattern?> {

    override fun accept(pattern: SmsPattern?) {
        if (pattern == null) {
            throw Exception("No default pattern for type: $type")
        }
    }
}
