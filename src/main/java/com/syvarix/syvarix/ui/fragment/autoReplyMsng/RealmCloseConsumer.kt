/*
 * Closes each Realm passed to it, as an RxJava Consumer.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.reactivex.functions.Consumer
import io.realm.Realm

private object RealmCloseConsumer : Consumer<Realm> {
    override fun accept(t: Realm) {
        t.close()
    }
}
