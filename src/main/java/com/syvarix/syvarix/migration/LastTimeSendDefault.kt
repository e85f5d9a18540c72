/*
 * Realm migration function that starts lLastTimeSend at 0L on every object it is applied to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object LastTimeSendDefault : RealmObjectSchema.Function {
    override fun apply(realmObject: DynamicRealmObject) {
        realmObject.set("lLastTimeSend", 0L)
    }

}
