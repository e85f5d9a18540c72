/*
 * Each apply writes the constructor's pattern to the default Realm with copyToRealmOrUpdate inside
 * one transaction, then closes that Realm; the Boolean input is not used.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function
import io.realm.Realm

class SaveTemplateMapper(pattern: SmsPattern)  : Function<Boolean, Unit> {
	private val temPattern = pattern
	override fun apply(it: Boolean) {
		saveTemplate(it)
	}

	fun saveTemplate(it: Boolean){
		Realm.getDefaultInstance().use { realm ->
			realm.executeTransaction { r ->
				r.copyToRealmOrUpdate(temPattern)
			}
		}
	}
}
