/*
 * Finds the first AutoReplyRule2 whose sTagName equals the tag given at construction; the Int
 * input is ignored. Returns (1, detached copy) or (0, null).
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.functions.Function
import io.realm.Realm

class TagLookup(private val tag: String) : Function<Int, Pair<Int, AutoReplyRule2?>> {
  override fun apply(it: Int): Pair<Int, AutoReplyRule2?> {
    var cont: AutoReplyRule2?
    Realm.getDefaultInstance().use { realm ->
      val realmQuery = realm.where(AutoReplyRule2::class.java)
      realmQuery.equalTo("sTagName", tag)
      cont = realmQuery.findFirst()
      if (cont != null) {
        // It is detached before use closes the Realm, so the returned rule stays readable.
        cont = realm.copyFromRealm(cont!!)
      }
    }
    return if (cont == null) {
      Pair(0, cont)
    } else {
      Pair(1, cont)
    }
  }
}
