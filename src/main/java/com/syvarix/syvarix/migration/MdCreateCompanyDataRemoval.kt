package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

/**
 * Per-row transform that passes the field name mdCreateCompanyData to setNull.
 */
object MdCreateCompanyDataRemoval : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.setNull("mdCreateCompanyData")
    }
}
