/*
 * Migration transform that writes false into the lowercase, underscored bneed_send_vcard field of
 * each object it is applied to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object BneedSendVcardLowerDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("bneed_send_vcard", false)
    }
}
