/*
 * Migration transform that sets the Long field lTimeWhenSendLastVariant to 0L on each object it is
 * applied to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object LTimeWhenSendLastVariantDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("lTimeWhenSendLastVariant", 0L)
    }
}
