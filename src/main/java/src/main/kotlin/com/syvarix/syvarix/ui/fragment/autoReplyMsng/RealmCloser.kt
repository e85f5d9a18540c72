/*
 * Closes each Realm it receives; each opened instance needs one close.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.reactivex.functions.Consumer
import io.realm.Realm

val RealmCloser:
        Consumer<Realm> = Consumer { it.close() }
