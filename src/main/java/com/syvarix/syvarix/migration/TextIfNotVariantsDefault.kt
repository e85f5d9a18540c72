/*
 * Realm migration function that sets sTextIfNotVariants to an empty string on every object it runs
 * on.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object TextIfNotVariantsDefault : RealmObjectSchema.Function {
    override fun apply(realmObject: DynamicRealmObject) {
        realmObject.set("sTextIfNotVariants", "")
    }
}
