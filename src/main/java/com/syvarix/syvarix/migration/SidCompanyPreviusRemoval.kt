package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

/**
 * Per-row transform that passes sidCompanyPrevius, spelled as is, to setNull.
 */
object SidCompanyPreviusRemoval : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.setNull("sidCompanyPrevius")
    }
}
