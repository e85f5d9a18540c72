/*
 * Completion action that posts a pattern-state update event on the shared event bus.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.bus.EventBus
import io.reactivex.functions.Action

internal object PostBusEventAction : Action {

    override fun run() {
        EventBus.getInstanceLazy().postUpdatePatternState()
    }
}
