/*
 * Turns a Boolean flag into a follow-up Observable and logs the flag in every case. When the flag
 * is true, it asks OneSignalCheckDubleUtils to run a duplicate check on the record. When the flag
 * is false, it re-emits false.
 */
package com.syvarix.syvarix.service

import com.syvarix.syvarix.messaging.messenger.MessengerRecord
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.OneSignalCheckDubleUtils
import io.reactivex.Observable
import io.reactivex.functions.Function
import kotlin.jvm.internal.Ref

/**
 * The record is read from the shared Ref each time apply runs, so a record placed in the Ref after
 * construction is the one that gets checked.
 */
internal class AmoMessageSyncMapper(private val recordRef: Ref.ObjectRef<MessengerRecord>) : Function<Boolean, Observable<Boolean>> {
    override fun apply(t: Boolean): Observable<Boolean> {
        AppLog.logger.log("OneSignalCheckDuble", " - isNewAmoMsg = $t -")

        return if (t) {
            OneSignalCheckDubleUtils.getInstance().checkDuplicate(recordRef.element)
        } else {
            Observable.just(t)
        }
    }
}
