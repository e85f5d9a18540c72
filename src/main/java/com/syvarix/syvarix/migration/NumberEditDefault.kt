/*
 * Realm migration function that sets number_edit to an empty string on each object.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object NumberEditDefault : RealmObjectSchema.Function {
    override fun apply(realmObject: DynamicRealmObject) {
        realmObject.set("number_edit", "")
    }

}
