/*
 * Closes the given Realm; Realm requires this on the thread that opened it.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.reactivex.functions.Consumer
import io.realm.Realm

internal object RealmCloser : Consumer<Realm> {
    override fun accept(t: Realm) {
        t.close()
    }
}
