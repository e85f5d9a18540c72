/*
 * Migration transform that sets the integer iTypeFromPush field to -5 on each object it is applied
 * to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object ITypeFromPushDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("iTypeFromPush", -5)
    }
}
