/*
 * Handles errors from an Rx subscription by printing their stack trace, through one shared
 * instance.
 */
package com.syvarix.syvarix.ui.activity.start

import io.reactivex.functions.Consumer

internal class StackTraceConsumer<T: Any?> private constructor() :
	Consumer<Throwable> {

	override fun accept(e: Throwable) {
		e.printStackTrace()
	}

    companion object {
        val instance = StackTraceConsumer<Any>()
	}
}
