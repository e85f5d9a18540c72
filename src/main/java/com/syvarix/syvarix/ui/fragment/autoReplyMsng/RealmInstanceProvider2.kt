/*
 * Callable that opens the default Realm instance each time it is called.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.realm.Realm
import java.util.concurrent.Callable

object RealmInstanceProvider2 : Callable<Realm> {
    override fun call(): Realm {
        return Realm.getDefaultInstance()
    }
}
