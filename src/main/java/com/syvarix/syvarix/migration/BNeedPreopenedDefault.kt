/*
 * Migration transform that writes true into the bNeedPreopened field of each object it is applied
 * to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object BNeedPreopenedDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("bNeedPreopened", true)
    }
}
