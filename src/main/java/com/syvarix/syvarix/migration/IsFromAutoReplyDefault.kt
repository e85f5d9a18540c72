/*
 * Migration transform that writes false into the isFromAutoReply field of each object it is
 * applied to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object IsFromAutoReplyDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("isFromAutoReply", false)
    }
}
