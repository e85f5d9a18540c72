/*
 * Posts the pattern-state update event on EventBus once per received Unit.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.bus.EventBus
import io.reactivex.functions.Consumer

object PatternUploadedEventPublisher : Consumer<Unit> {

    override fun accept(t: Unit) {
        EventBus.instance.postUpdatePatternState()
    }
}
