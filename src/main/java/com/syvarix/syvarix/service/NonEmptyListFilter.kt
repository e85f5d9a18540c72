/*
 * RxJava predicate returning true only when the call-entry list has at least one element.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import io.reactivex.functions.Predicate

object NonEmptyListFilter : Predicate<List<JournalCallEntry>> {
    override fun test(it: List<JournalCallEntry>) = !it.isEmpty()
}
