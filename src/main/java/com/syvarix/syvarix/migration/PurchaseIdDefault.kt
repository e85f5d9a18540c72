/*
 * Migration transform that fills the purchaseId field of each object it is applied to with the
 * constant BillingChecker.skuMonthPurchase.
 */
package com.syvarix.syvarix.migration

import com.syvarix.syvarix.ui.fragment.billing.BillingChecker
import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object PurchaseIdDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("purchaseId", BillingChecker.skuMonthPurchase)
    }
}
