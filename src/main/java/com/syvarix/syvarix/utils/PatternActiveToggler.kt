/*
 * Inverts the isDefaultPattern flag of each received pattern, mutating that same object.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Consumer

object PatternActiveToggler : Consumer<SmsPattern> {

    override fun accept(pattern: SmsPattern) {
        pattern.isDefaultPattern = !pattern.isDefaultPattern
    }
}
