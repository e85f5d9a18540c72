package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.content.Context
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule

/**
 * The sender of a generated reply, as SendReplyObserver sees it: its context and the chat contact.
 */
interface AutoReplySender {
    val context: Context
    val contact: AutoReplyRule
}
