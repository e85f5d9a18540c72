/*
 * Identity mapper returning the very SmsPattern object it receives, unmodified.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function

object PatternPassThrough : Function<SmsPattern, SmsPattern> {

    override fun apply(it: SmsPattern): SmsPattern = it
}
