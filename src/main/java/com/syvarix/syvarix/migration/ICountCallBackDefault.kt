/*
 * Migration transform that sets the integer iCountCallBack field to 0 on each object it is applied
 * to.
 */
package com.syvarix.syvarix.migration

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object ICountCallBackDefault : RealmObjectSchema.Function {
    override fun apply(realm: DynamicRealmObject) {
        realm.set("iCountCallBack", 0)
    }
}
