/*
 * Opens the default Realm instance on the calling thread; each call needs a matching close.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.realm.Realm
import java.util.concurrent.Callable

internal object RealmDefaultInstance: Callable<Realm?> {
    override fun call(): Realm? {
        return Realm.getDefaultInstance()
    }
}
