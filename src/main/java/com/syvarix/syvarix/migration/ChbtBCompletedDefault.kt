/*
 * Migration transform that writes false into the chbtBCompleted field of each object it is applied
 * to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object ChbtBCompletedDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("chbtBCompleted", false)
    }
}
