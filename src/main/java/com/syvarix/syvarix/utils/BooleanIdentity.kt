/*
 * Rx function that returns its Boolean input unchanged, for identity mapping.
 */
package com.syvarix.syvarix.utils

import io.reactivex.functions.Function

object BooleanIdentity : Function<Boolean, Boolean> {
    override fun apply(it: Boolean): Boolean = it
}
