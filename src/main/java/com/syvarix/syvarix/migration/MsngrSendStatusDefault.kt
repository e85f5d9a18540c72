/*
 * Migration transform that sets the integer msngrSendStatus field to -5 on each object it is
 * applied to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object MsngrSendStatusDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("msngrSendStatus", -5)
    }
}
