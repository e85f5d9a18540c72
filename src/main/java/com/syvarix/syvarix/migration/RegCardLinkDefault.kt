/*
 * Migration transform that writes an empty string into the regCardLink field of each object.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object RegCardLinkDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("regCardLink", "")
    }
}
