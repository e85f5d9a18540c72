/*
 * Migration transform that writes an empty string into the pre_last_send_text field of each
 * object.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object PreLastSendTextDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("pre_last_send_text", "")
    }
}
