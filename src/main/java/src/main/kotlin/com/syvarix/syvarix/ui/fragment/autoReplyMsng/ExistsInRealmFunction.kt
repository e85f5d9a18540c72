package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.functions.Function
import io.realm.Realm

/**
 * Ignores its Int; a null findFirst() result always gives false.
 */
val ExistsInRealmFunction: Function<Int, Boolean> = Function {
    Realm.getDefaultInstance().use { realm ->
        realm.where(AutoReplyRule2::class.java)
            .findFirst()
            ?.let { realm.copyFromRealm(it) }
    } != null
}
