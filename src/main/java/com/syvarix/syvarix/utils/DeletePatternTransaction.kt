/*
 * Realm transaction removing one managed pattern, or doing nothing when it is null.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.realm.Realm

class DeletePatternTransaction(
    private val pattern: SmsPattern?
) : Realm.Transaction {

    override fun execute(realm: Realm) {
        pattern?.deleteFromRealm()
    }
}
