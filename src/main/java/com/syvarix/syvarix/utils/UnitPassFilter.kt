/*
 * Predicate accepting every Unit, so filtering with it drops nothing.
 */
package com.syvarix.syvarix.utils

import io.reactivex.functions.Function

object UnitPassFilter : Function<Unit, Boolean> {
    override fun apply(t: Unit): Boolean = true
}
