package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.bus.EventBus

internal object PostBusEventAction : io.reactivex.r.a {

    /**
     * Takes no input; every run posts one pattern-state update event.
     */
    override fun run() {
        EventBus.getInstanceLazy().postUpdatePatternState()
    }
}
