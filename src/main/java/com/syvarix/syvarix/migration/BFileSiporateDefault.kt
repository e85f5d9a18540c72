/*
 * Migration transform that writes false into the bFileSiporate field of each object it is applied
 * to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object BFileSiporateDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("bFileSiporate", false)
    }
}
