/*
 * Returns the default Realm instance on every call; callers must close it.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.realm.Realm
import java.util.concurrent.Callable

object RealmInstanceSupplier : Callable<Realm> {
  override fun call(): Realm {
    return Realm.getDefaultInstance()
  }
}
