package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.model.PhoneRecord
import io.realm.Realm

/**
 * Only copyToRealmOrUpdate is called on the contact; no fields are changed here.
 */
class SaveContactTransaction(private val contact: PhoneRecord) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.copyToRealmOrUpdate(contact)
    }
}
