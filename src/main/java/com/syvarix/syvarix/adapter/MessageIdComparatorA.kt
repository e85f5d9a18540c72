/*
 * Orders MessageRecord instances by ascending id for MessageAdapter's initial load.
 */
package com.syvarix.syvarix.adapter

import com.syvarix.syvarix.model.MessageRecord

class MessageIdComparatorA : Comparator<MessageRecord> {
    override fun compare(lhs: MessageRecord, rhs: MessageRecord): Int {
        return compareValues(lhs.id, rhs.id)
    }
}
