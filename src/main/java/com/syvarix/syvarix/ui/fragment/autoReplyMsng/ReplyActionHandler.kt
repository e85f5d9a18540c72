package com.syvarix.syvarix.ui.fragment.autoReplyMsng

/**
 * The handler of a chat command result, as its result consumers see it: the run of the auto-reply
 * chain it belongs to.
 */
interface ReplyActionHandler {
    val runner: AutoReplyRunner
}
