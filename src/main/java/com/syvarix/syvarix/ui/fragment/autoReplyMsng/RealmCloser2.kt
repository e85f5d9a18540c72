/*
 * Consumer that closes the Realm instance it is given.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.reactivex.functions.Consumer
import io.realm.Realm

object RealmCloser2 : Consumer<Realm> {
    override fun accept(s1: Realm) {
        s1.close()
    }
}
