/*
 * Opens the default Realm on each call; the caller owns it and must close it.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.realm.Realm
import java.util.concurrent.Callable

val RealmInstanceProvider: Callable<Realm> = Callable { Realm.getDefaultInstance() }
