/*
 * Returns AutoReplyMsgUtils.instance, read afresh on each call.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

val InstanceProvider: () -> AutoReplyMsgUtils = {
    AutoReplyMsgUtils.instance
}
