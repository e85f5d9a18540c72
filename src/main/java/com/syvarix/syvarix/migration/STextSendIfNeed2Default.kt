/*
 * Migration transform that writes an empty string into the sTextSendIfNeed2 field of each object.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object STextSendIfNeed2Default : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("sTextSendIfNeed2", "")
    }
}
