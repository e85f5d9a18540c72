/*
 * Migration transform that writes an empty string into the soc_googleplay field of each object.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object SocGoogleplayDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("soc_googleplay", "")
    }
}
