package com.syvarix.syvarix.messaging.template

/**
 * The headers of the generated patterns, one per call type: prefix for an incoming answered call (type 1),
 * suffix for an outgoing unanswered one (2), body for a missed one (3), separator for an outgoing answered one.
 */
class MessageFormat {
    var prefix = ""
    var suffix = ""
    var body = ""
    var separator = ""

    fun setInPosHeader(header: String) { prefix = header }
    fun setOutNegHeader(header: String) { suffix = header }
    fun setInNegHeader(header: String) { body = header }
    fun setOutPosHeader(header: String) { separator = header }
}
