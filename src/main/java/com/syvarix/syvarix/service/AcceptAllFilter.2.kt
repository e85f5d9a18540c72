package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import io.reactivex.r.e_2

object AcceptAllFilter : e_2<List<JournalCallEntry>> {
    /**
     * Passes every list, including an empty one, so nothing is dropped here.
     */
    override fun a(it: List<JournalCallEntry>): Boolean {
        return true
    }
}
