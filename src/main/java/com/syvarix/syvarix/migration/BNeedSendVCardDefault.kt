/*
 * Migration transform that writes true into the bNeedSendVCard field of each object it is applied
 * to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object BNeedSendVCardDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("bNeedSendVCard", true)
    }
}
