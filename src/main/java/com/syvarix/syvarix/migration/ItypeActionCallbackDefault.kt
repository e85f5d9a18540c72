/*
 * Migration transform that writes the boolean false into the itype_action_callback field of each
 * object it is applied to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object ItypeActionCallbackDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("itype_action_callback", false)
    }
}
