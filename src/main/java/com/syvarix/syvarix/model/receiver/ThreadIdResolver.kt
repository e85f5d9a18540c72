package com.syvarix.syvarix.model.receiver

import android.content.Context
import android.provider.Telephony

/**
 * The SMS provider's conversation thread for a set of recipient numbers (created when missing).
 */
class ThreadIdResolver {
    fun resolve(context: Context, recipients: Set<String>): Long =
            Telephony.Threads.getOrCreateThreadId(context, recipients)
}
