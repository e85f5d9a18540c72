/*
 * RxJava error handler for the save path: it prints the stack trace, then reports the error to
 * ErrorReporter under TAG followed by ".savePattern".
 */
package com.syvarix.syvarix.ui.fragment.patterns

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

class SavePatternErrorConsumer:Consumer<Throwable> {
  override fun accept(error: Throwable?) {
    error?.printStackTrace()
    ErrorReporter.logError(EditPatternFragment.TAG + ".savePattern", error!!)
  }
  
  companion object {
    val instance = SavePatternErrorConsumer()
  }
}
