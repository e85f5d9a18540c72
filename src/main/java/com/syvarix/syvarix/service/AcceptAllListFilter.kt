/*
 * RxJava predicate that returns true for every list of call entries, empty or not.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import io.reactivex.functions.Predicate

object AcceptAllListFilter : Predicate<List<JournalCallEntry>> {
    override fun test(it: List<JournalCallEntry>) = true
}
