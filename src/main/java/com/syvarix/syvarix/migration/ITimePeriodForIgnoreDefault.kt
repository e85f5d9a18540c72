/*
 * Migration transform that sets the integer iTimePeriodForIgnore field to 3 on each object it is
 * applied to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object ITimePeriodForIgnoreDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("iTimePeriodForIgnore", 3)
    }
}
