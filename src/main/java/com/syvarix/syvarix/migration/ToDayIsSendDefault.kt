/*
 * Migration transform that sets the integer toDayIsSend field to 0 on each object it is applied
 * to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object ToDayIsSendDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("toDayIsSend", 0)
    }
}
