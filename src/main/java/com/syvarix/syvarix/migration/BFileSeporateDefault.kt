/*
 * Migration transform that writes true into the bfile_seporate field of each object it is applied
 * to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object BFileSeporateDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("bfile_seporate", true)
    }
}
