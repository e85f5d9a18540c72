/*
 * Opens the default Realm with a non-null result type, so it can serve as a resource supplier.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.realm.Realm
import java.util.concurrent.Callable

internal object RealmDefaultInstanceSupplier: Callable<Realm> {
    override fun call(): Realm {
        return Realm.getDefaultInstance()
    }
}
