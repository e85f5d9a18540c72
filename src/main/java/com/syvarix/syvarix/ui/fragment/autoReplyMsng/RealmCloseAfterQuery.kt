/*
 * Closes whatever Realm instance it is given; that instance must not be used afterwards.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.reactivex.functions.Consumer
import io.realm.Realm

internal object RealmCloseAfterQuery : Consumer<Realm> {
    override fun accept(t: Realm) {
        t.close()
    }

}
