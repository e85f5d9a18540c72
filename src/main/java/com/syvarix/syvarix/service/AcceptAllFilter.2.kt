package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import io.reactivex.functions.Predicate

object AcceptAllFilter : Predicate<List<JournalCallEntry>> {
    /**
     * Passes every list, including an empty one, so nothing is dropped here.
     */
    override fun test(it: List<JournalCallEntry>): Boolean {
        return true
    }
}
