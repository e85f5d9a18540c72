package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

/**
 * Per-row transform that hands the field name sCompanyId to setNull.
 */
object SCompanyIdRemoval : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.setNull("sCompanyId")
    }
}
