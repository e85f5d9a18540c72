/*
 * Predicate whose test returns true for every business card, so nothing is filtered out.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.BusinessCard
import io.reactivex.functions.Predicate

class AcceptAllFilter : Predicate<BusinessCard> {
    override fun test(it: BusinessCard): Boolean {
        return true
    }
}
