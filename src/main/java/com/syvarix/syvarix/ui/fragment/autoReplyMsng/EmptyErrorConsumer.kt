/*
 * Discards every error it receives and does nothing with it.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.reactivex.functions.Consumer

internal object EmptyErrorConsumer : Consumer<Throwable> {
	override fun accept(it: Throwable) = Unit
}
