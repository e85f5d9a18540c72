/*
 * Migration transform that writes true into the bHaveWhtp field of each object it is applied to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object BHaveWhtpDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("bHaveWhtp", true)
    }
}
