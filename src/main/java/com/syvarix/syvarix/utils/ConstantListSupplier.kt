/*
 * Rx function that ignores its Boolean input and always returns the list given at construction.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function

class ConstantListSupplier(private val list: List<SmsPattern>) : Function<Boolean, List<SmsPattern>> {
    override fun apply(it: Boolean): List<SmsPattern> = list
}
