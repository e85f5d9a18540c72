/*
 * Maps a Realm to a one-shot Observable holding every AutoReplyRule2 whose bIsCompany is true,
 * paired with status 1.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.realm.Realm

object CompanyRepliesQuery : Function<Realm, Observable<out Pair<Int, List<AutoReplyRule2>>>> {
  override fun apply(it: Realm): Observable<out Pair<Int, List<AutoReplyRule2>>> {
    val allQuery = it.where(AutoReplyRule2::class.java)
    allQuery.equalTo("bIsCompany", true)
    val i = allQuery.findAll()
    // copyFromRealm detaches the rows so the list stays readable after the Realm closes; no
    // matches gives an empty list.
    val list = (if (i == null) null else it.copyFromRealm(i)) ?: emptyList()
    return if (list != null) Observable.just(Pair(1, list))
    else Observable.just(Pair(0, list))
  }
}
