package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import io.reactivex.functions.Predicate

object NonEmptyListFilter2 : Predicate<List<JournalCallEntry>> {

    /**
     * Drops empty lists, so later steps run only when there are entries.
     */
    override fun test(it: List<JournalCallEntry>): Boolean {
        return !it.isNullOrEmpty()
    }

}
