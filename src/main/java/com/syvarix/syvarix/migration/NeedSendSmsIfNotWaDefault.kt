/*
 * Realm migration function that sets bNeedSendSMSIfNotWa to false on every object it is applied
 * to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object NeedSendSmsIfNotWaDefault : RealmObjectSchema.Function {
    override fun apply(realmObject: DynamicRealmObject) {
        realmObject.set("bNeedSendSMSIfNotWa", false)
    }
}
