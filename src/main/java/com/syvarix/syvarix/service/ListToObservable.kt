package com.syvarix.syvarix.service

import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.Observable
import io.reactivex.functions.Function

class ListToObservable(private val list: List<Any>) : Function<List<JournalCallEntry>, Observable<JournalCallEntry>> {
    /**
     * The logged size is that of the list given at construction. The argument is handed unchanged
     * to Observable.u.
     */
    override fun apply(it: List<JournalCallEntry>): Observable<JournalCallEntry> {
        AppLog.info(
                WorkManagerForSms.perfTag,
                " - SEND flatmap  start from - it.size = ${list.size}"
        );
        return Observable.fromIterable(it)
    }
}
