/*
 * Gives the same ascending id order as MessageIdComparatorA, for MessageAdapter's reload.
 */
package com.syvarix.syvarix.adapter

import com.syvarix.syvarix.model.MessageRecord

class MessageIdComparatorB : Comparator<MessageRecord> {
    override fun compare(lhs: MessageRecord, rhs: MessageRecord): Int {
        return compareValues(lhs.id, rhs.id)
    }
}
