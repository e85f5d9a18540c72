/*
 * Migration transform that writes an empty string into the sidCompanyMainLevel field of each
 * object it is applied to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object SidCompanyMainLevelDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("sidCompanyMainLevel", "")
    }
}
