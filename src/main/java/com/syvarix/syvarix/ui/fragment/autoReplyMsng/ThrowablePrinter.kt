/*
 * Error consumer that prints the stack trace of each received throwable.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.reactivex.functions.Consumer

object ThrowablePrinter : Consumer<Throwable> {
  override fun accept(e: Throwable) {
    e.printStackTrace()
  }
}
