package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.j_2
import io.reactivex.r.d_2

class ListToObservable(private val list: List<Any>) : d_2<List<JournalCallEntry>, j_2<JournalCallEntry>> {
    /**
     * The logged size is that of the list given at construction. The argument is handed unchanged
     * to j_2.u.
     */
    override fun a(it: List<JournalCallEntry>): j_2<JournalCallEntry> {
        AppLog.info(
                WorkManagerForSms.perfTag,
                " - SEND flatmap  start from - it.size = ${list.size}"
        );
        return j_2.u(it)
    }
}
