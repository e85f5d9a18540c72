/*
 * Ignores the emitted value and posts an update-pattern-state event on the shared EventBus.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.bus.EventBus
import io.reactivex.functions.Consumer

object EventBusNotifier : Consumer<Unit> {
    override fun accept(unit: Unit?) {
        EventBus.getInstanceLazy().postUpdatePatternState()
    }

}
