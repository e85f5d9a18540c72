/*
 * Holds the fragments for the multi-level auto-reply step.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import io.reactivex.functions.Consumer

/**
 * An RxJava consumer that discards every Boolean it receives.
 */
internal object IgnoreBooleanConsumer: Consumer<Boolean> {
    override fun accept(value: Boolean) {}
}
