/*
 * Migration transform that fills the category field of each object it is applied to with the
 * shared constant PatternUtil.PatternType.smsType.
 */
package com.syvarix.syvarix.migration

import com.syvarix.syvarix.utils.PatternUtil
import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object CategoryDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("category", PatternUtil.PatternType.smsType)
    }
}
