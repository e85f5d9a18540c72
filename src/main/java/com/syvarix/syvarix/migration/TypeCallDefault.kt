/*
 * Realm migration function that sets type_call to -5 on every migrated object.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object TypeCallDefault : RealmObjectSchema.Function {
    override fun apply(realmObject: DynamicRealmObject) {
        realmObject.set("type_call", -5)
    }
}
