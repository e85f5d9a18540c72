/*
 * Realm migration function that sets fromPush to an empty string on each object.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object FromPushDefault : RealmObjectSchema.Function {
    override fun apply(realmObject: DynamicRealmObject) {
        realmObject.set("fromPush", "")
    }
}
