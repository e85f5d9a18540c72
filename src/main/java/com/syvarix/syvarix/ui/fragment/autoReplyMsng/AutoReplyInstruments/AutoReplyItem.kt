package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

/**
 * An auto-reply rule as the data backup imports it (the exported JSON holds AutoReplyRule2 objects).
 */
typealias AutoReplyItem = AutoReplyRule2
