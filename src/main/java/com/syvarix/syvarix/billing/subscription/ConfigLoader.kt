/*
 * Realm transaction that copies all stored BusinessCard objects out of Realm through the
 * constructor's realm and hands the first to onFound; with none stored, onFound is never called.
 */
package com.syvarix.syvarix.billing.subscription

import com.syvarix.syvarix.model.BusinessCard
import io.realm.Realm

internal class ConfigLoader(
    private val realm: Realm,
    private val onFound: (BusinessCard) -> Unit
) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val result = realm.where(BusinessCard::class.java).findAll() ?: return
        val cards = this.realm.copyFromRealm(result)
        if (cards.isNotEmpty()) onFound(cards.first())
    }
}
