package com.syvarix.syvarix.utils

import io.reactivex.functions.Function

/**
 * Не допускает случай когда Unit может быть null.
 */
object UnitAcceptFilter : Function<Unit, Boolean> {

    /**
     * Always true, so no emission is dropped.
     */
    override fun apply(t: Unit): Boolean = true
}
