/*
 * Consumer that discards every received pattern, null included, without side effects.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Consumer

object NoOpPatternConsumer : Consumer<SmsPattern?> {
    override fun accept(pattern: SmsPattern?) {
        // nothing to do!
    }
}
