package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

/**
 * Per-row transform that passes the field name chbtSidCompanyAutoReply to p9.
 */
object ChbtSidCompanyAutoReplyRemoval : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.p9("chbtSidCompanyAutoReply")
    }
}
