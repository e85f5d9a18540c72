/*
 * Realm migration function that sets messengerName to an empty string on each migrated object.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object MessengerNameDefault : RealmObjectSchema.Function {
    override fun apply(realmObject: DynamicRealmObject) {
        realmObject.set("messengerName", "")
    }
}
