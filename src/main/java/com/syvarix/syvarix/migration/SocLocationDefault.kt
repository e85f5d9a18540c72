/*
 * Migration transform that writes an empty string into the soc_location field of each object.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object SocLocationDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("soc_location", "")
    }
}
