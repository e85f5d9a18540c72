/*
 * Migration transform that sets the integer intLimit field to 0 on each object it is applied to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object IntLimitDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("intLimit", 0)
    }
}
