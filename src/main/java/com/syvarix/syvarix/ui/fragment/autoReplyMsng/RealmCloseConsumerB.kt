/*
 * An RxJava Consumer that closes the Realm it receives.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.reactivex.functions.Consumer
import io.realm.Realm

private object RealmCloseConsumerB : Consumer<Realm> {
    override fun accept(t: Realm) {
        t.close()
    }
}
