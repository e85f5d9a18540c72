/*
 * Forwards adapter actions to the listener it was built with: setEmptyState to onLoadingChanged,
 * selectPattern to onPatternAdded and duplicatePattern to onPatternClicked, with no logic of its
 * own.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import com.syvarix.syvarix.base.DisposableHolder
import com.syvarix.syvarix.model.SmsPattern

class PatternFragmentPresenter(private val view: PatternSelectionListener) : DisposableHolder() {

    fun setEmptyState(doHide: Boolean) {
        view.onLoadingChanged(doHide)
    }

    fun selectPattern(pattern: SmsPattern) {
        view.onPatternAdded(pattern)
    }

    fun duplicatePattern(pattern: SmsPattern) {
        view.onPatternClicked(pattern)
    }
}
