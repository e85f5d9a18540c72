package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.SmsPattern
import io.reactivex.functions.Function
import io.realm.Realm

object  SaveTemplatesMapper  : Function<List<SmsPattern>, Unit> {
	//Saves templates to DB only if no patterns are stored yet
	override fun apply(it: List<SmsPattern>) {
		saveTemplates(it)
	}

	fun saveTemplates(it: List<SmsPattern>){
		// use closes the Realm instance even if the query or the write throws.
		Realm.getDefaultInstance().use { realm ->
			val result = realm.where(SmsPattern::class.java).findAll()
			if (result.isEmpty()) {
				realm.executeTransaction { r ->
					r.copyToRealmOrUpdate(it)
				}
			}
		}
	}
}
