/*
 * Ignores every incoming Long and returns the string fixed at construction; for example, 7L maps
 * to value.
 */
package com.syvarix.syvarix.service

import io.reactivex.functions.Function

class LongToFixedStringMapper2(private val value: String) : Function<Long, String> {
    override fun apply(it: Long) = value
}
