/*
 * Collects the rule from each (Int, rule) pair into a new list in the same order, drops the Ints,
 * and pairs the list with 1. An empty input still yields (1, []).
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.chatbotcontacts

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule

import io.reactivex.functions.Function

class ContactListMapper : Function<List<Pair<Int, AutoReplyRule>>, Pair<Int, MutableList<AutoReplyRule>>> {
    companion object {
        val INSTANCE = ContactListMapper()
    }

    override fun apply(t: List<Pair<Int, AutoReplyRule>>): Pair<Int, MutableList<AutoReplyRule>> {

        val rule = mutableListOf<AutoReplyRule>()
        for (item in t) {
            rule.add(item.second)
        }

        return Pair(1, rule)
    }

}
