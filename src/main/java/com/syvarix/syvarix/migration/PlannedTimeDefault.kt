/*
 * Realm migration function that sets plannedTime to 0L on every migrated object.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object PlannedTimeDefault : RealmObjectSchema.Function {
    override fun apply(realmObject: DynamicRealmObject) {
        realmObject.set("plannedTime", 0L)
    }
}
