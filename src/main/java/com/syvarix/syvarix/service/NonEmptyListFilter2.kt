package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import io.reactivex.r.e_2

object NonEmptyListFilter2 : e_2<List<JournalCallEntry>> {

    /**
     * Drops empty lists, so later steps run only when there are entries.
     */
    override fun a(it: List<JournalCallEntry>): Boolean {
        return !it.isNullOrEmpty()
    }

}
