/*
 * Realm migration function that fills iActionMultiLevel on each migrated object with whatever
 * MultiReplyOptions.Actions.getTypeNothing() returns.
 */
package com.syvarix.syvarix.migration

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyOptions
import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object ActionMultiLevelDefault: RealmObjectSchema.Function {
    override fun apply(realmObject: DynamicRealmObject) {
        realmObject.set(
            "iActionMultiLevel",
            MultiReplyOptions.Actions.getTypeNothing()
        )
    }
}
