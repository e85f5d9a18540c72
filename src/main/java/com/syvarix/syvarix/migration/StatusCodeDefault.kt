/*
 * Realm migration function that sets statusCode to -1 on every migrated object.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object StatusCodeDefault : RealmObjectSchema.Function {
    override fun apply(realmObject: DynamicRealmObject) {
        realmObject.set("statusCode", -1)
    }
}
