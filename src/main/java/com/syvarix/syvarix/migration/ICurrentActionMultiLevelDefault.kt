/*
 * Migration transform that fills the iCurrentActionMultiLevel field of each object with
 * MultiReplyOptions.typeNothing, so the stored value follows that constant rather than a literal.
 */
package com.syvarix.syvarix.migration

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyOptions
import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object ICurrentActionMultiLevelDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("iCurrentActionMultiLevel", MultiReplyOptions.typeNothing)
    }
}
