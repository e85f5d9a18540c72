/*
 * Keeps only the patterns whose isDefaultPattern flag is true, as an RxJava mapping function.
 */
package com.syvarix.syvarix.ui.activity.main

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function

object ActiveItemFilter : Function<List<SmsPattern>, List<SmsPattern>> {
    override fun apply(it: List<SmsPattern>) = it.filter { it.isDefaultPattern }
}
