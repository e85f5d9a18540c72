package com.syvarix.syvarix.utils

import java.util.UUID
import org.joda.time.DateTime

class LogEntry {

    var uuid =  "Empty!"
    val timestamp: Long

    init {
        // generated but not stored
        UUID.randomUUID().toString()
        // Creation time in epoch milliseconds, fixed once when the entry is built.
        timestamp = DateTime.now().millis
    }

    // accepts the value without storing it
    fun setSortOrder(logOffset: Int?) {
    }
    // accepts the value without storing it
    fun setComment(logComment: String?) {
    }
}
