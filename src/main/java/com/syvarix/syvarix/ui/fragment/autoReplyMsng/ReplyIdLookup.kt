/*
 * Looks up one AutoReplyRule2 by id in a short-lived default Realm. Returns (1, detached copy)
 * when found, otherwise (0, null).
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.functions.Function
import io.realm.Realm

object ReplyIdLookup : Function<String, Pair<Int, AutoReplyRule2?>> {
  override fun apply(sid: String): Pair<Int, AutoReplyRule2?> {
    val cont: AutoReplyRule2?
    Realm.getDefaultInstance().use { realm ->
      val realmQuery = realm.where(AutoReplyRule2::class.java)
      realmQuery.equalTo("id", sid)
      // It is copied inside use, because managed objects become invalid once the Realm closes.
      cont = realmQuery.findFirst()?.let { realm.copyFromRealm(it) }
    }
    return if (cont != null) {
      Pair(1, cont)
    } else {
      Pair(0, null)
    }
  }
}
