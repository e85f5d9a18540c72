/*
 * Error handler for profile creation: prints the stack trace, then reports the throwable under a
 * fixed label.
 */
package com.syvarix.syvarix.ui.fragment.firstrun

import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer

object CreateProfileErrorHandler : Consumer<Throwable> {
   override fun accept(it: Throwable) {
      it.printStackTrace()
      ErrorReporter.report("CountriesPresenter CreateProfile", it)
   }
}
