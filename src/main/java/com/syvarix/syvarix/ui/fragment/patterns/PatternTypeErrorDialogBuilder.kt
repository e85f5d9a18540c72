/*
 * Configures an alert that shows the patterns_error_type message, with one OK button bound to a
 * no-op callback. It keeps no state, so callers share a single companion instance.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import com.syvarix.syvarix.R
import org.jetbrains.anko.AlertDialogBuilder

class PatternTypeErrorDialogBuilder:Function1<AlertDialogBuilder, Unit> {
  fun configure(alertBuilder: AlertDialogBuilder) {
    alertBuilder.message(R.string.patterns_error_type)
    alertBuilder.positiveButton(R.string.ok, PatternTypeNoOpAction.instance)
  }
  
  override fun invoke(builder: AlertDialogBuilder) {
    configure(builder)
  }
  
  companion object {
    val instance = PatternTypeErrorDialogBuilder()
  }

}
