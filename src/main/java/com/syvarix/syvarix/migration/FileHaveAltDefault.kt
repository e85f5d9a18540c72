/*
 * Migration transform that writes false into the file_have field of each object it is applied to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object FileHaveAltDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("file_have", false)
    }
}
