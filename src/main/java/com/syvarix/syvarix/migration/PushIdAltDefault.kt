/*
 * Realm migration function that writes an empty string into the pushId field of each object.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object PushIdAltDefault : RealmObjectSchema.Function {
    override fun apply(realmObject: DynamicRealmObject) {
        realmObject.set("pushId", "")
    }
}
