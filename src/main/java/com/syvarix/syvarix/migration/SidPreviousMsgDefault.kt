/*
 * Migration transform that writes an empty string into the all-lowercase sidpreviousmsg field of
 * each object.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object SidPreviousMsgDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("sidpreviousmsg", "")
    }
}
