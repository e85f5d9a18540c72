package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.realm.Realm
import java.util.concurrent.Callable

private object RealmInstanceSupplier : Callable<Realm> {
    override fun call(): Realm {
        // Each call opens another reference to the default Realm, and each one must be closed.
        return Realm.getDefaultInstance()
    }
}
