/*
 * Returns 1 paired with a detached copy of the first stored BusinessCard, or 0 paired with null
 * when none is stored; the Int input is ignored.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.BusinessCard
import io.reactivex.functions.Function
import io.realm.Realm

object FirstPatternFinder : Function<Int, Pair<Int, BusinessCard?>> {
    override fun apply(it: Int): Pair<Int, BusinessCard?> {
        val card: BusinessCard? = Realm.getDefaultInstance().use {
            val cCard = it.where(BusinessCard::class.java).findAll()
            when (cCard) {
                null -> {
                    null
                }
                else -> {
                    val res = it.copyFromRealm(cCard)
                    when {
                        res.isNotEmpty() -> res.first()
                        else -> null
                    }
                }
            }
        }
        // The flag mirrors whether a card was found, so callers can branch on 0 or 1 without
        // checking for null.
        return when (card) {
            null -> {
                0 to card
            }
            else -> {
                1 to card
            }
        }
    }
}
