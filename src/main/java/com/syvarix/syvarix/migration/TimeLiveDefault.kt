/*
 * Migration transform that sets the Long field timeLive to 0L on each object it is applied to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object TimeLiveDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("timeLive", 0L)
    }
}
