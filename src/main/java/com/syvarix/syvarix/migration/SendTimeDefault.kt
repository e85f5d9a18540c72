/*
 * Realm migration function that sets sendTime to 0L on every migrated object.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object SendTimeDefault : RealmObjectSchema.Function {
    override fun apply(realmObject: DynamicRealmObject) {
        realmObject.set("sendTime", 0L)
    }
}
