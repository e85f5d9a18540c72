/*
 * Realm migration function that sets bWorkOnlyWhenCompany to false on every object it is applied
 * to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object WorkOnlyWhenCompanyDefault : RealmObjectSchema.Function {
    override fun apply(realmObject: DynamicRealmObject) {
        realmObject.set("bWorkOnlyWhenCompany", false)
    }
}
