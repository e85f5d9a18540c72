/*
 * Closes the received Realm instance when used as an RxJava Consumer.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.reactivex.functions.Consumer
import io.realm.Realm

private object RealmCloseConsumerC : Consumer<Realm> {
    override fun accept(t: Realm) {
        t.close()
    }
}
