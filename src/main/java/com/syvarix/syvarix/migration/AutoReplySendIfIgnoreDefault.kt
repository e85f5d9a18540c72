/*
 * Realm migration function that clears idAutoReplySendIfIgnoreTrue to null on every object it runs
 * on.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object AutoReplySendIfIgnoreDefault : RealmObjectSchema.Function {
    override fun apply(realmObject: DynamicRealmObject) {
        realmObject.set("idAutoReplySendIfIgnoreTrue", null)
    }
}
