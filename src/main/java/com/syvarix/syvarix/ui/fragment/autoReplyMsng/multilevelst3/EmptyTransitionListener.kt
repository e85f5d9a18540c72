/*
 * An empty implementation of every Transition.TransitionListener callback, so a transition can be
 * given a listener that reacts to none of its events.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import androidx.transition.Transition

class EmptyTransitionListener : Transition.TransitionListener {

    override fun onTransitionCancel(transition: Transition) {}

    override fun onTransitionEnd(transition: Transition) {}

    override fun onTransitionPause(transition: Transition) {}

    override fun onTransitionResume(transition: Transition) {}

    override fun onTransitionStart(transition: Transition) {}
}
