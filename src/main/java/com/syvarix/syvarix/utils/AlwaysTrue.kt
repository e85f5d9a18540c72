/*
 * Rx function that ignores its Unit input and always returns true.
 */
package com.syvarix.syvarix.utils

import io.reactivex.functions.Function

object AlwaysTrue : Function<Unit, Boolean> {
    override fun apply(it: Unit): Boolean = true

}
