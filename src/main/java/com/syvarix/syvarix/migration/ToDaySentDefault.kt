/*
 * Realm migration function that resets the toDaySent count to 0 on each object.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object ToDaySentDefault : RealmObjectSchema.Function {
    override fun apply(realmObject: DynamicRealmObject) {
        realmObject.set("toDaySent", 0)
    }
}
