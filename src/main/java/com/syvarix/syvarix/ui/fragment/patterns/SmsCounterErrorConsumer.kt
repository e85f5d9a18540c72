/*
 * Error handler for the SMS counter stream: it prints the stack trace, then reports the error to
 * ErrorReporter tagged TAG plus ".smsCounter".
 */
package com.syvarix.syvarix.ui.fragment.patterns

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

class SmsCounterErrorConsumer:Consumer<Throwable> {
  override fun accept(error: Throwable?) {
    error?.printStackTrace()
    ErrorReporter.logError(EditPatternFragment.TAG + ".smsCounter", error!!)
  }
  
  companion object {
    val instance = SmsCounterErrorConsumer()
  }
}
