/*
 * Ignores its Int argument and returns unmanaged copies of the rules whose tagName is not empty.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.functions.Function
import io.realm.Realm

private object UntaggedRulesLoader : Function<Int, List<AutoReplyRule2>> {
    override fun apply(t: Int): List<AutoReplyRule2> {
        // use closes the default Realm even if the query throws. The results are copied out before
        // it closes.
        return Realm.getDefaultInstance().use {
            val query = it.where(AutoReplyRule2::class.java)
            query.notEqualTo(AutoReplyRule2::tagName.name, "")
            val rules = query.findAll()
            rules?.let { m -> it.copyFromRealm(m) } ?: emptyList()
        }
    }
}
