/*
 * Migration transform that writes an empty string into the file_name field of each object.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object FileNameThirdDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("file_name", "")
    }
}
