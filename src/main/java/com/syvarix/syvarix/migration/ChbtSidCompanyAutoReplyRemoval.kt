package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

/**
 * Per-row transform that passes the field name chbtSidCompanyAutoReply to setNull.
 */
object ChbtSidCompanyAutoReplyRemoval : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.setNull("chbtSidCompanyAutoReply")
    }
}
