package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import d.q.m

/**
 * All five callbacks are empty, so attaching this listener reacts to no event.
 */
class EmptyTransitionListener : m.f_2 {

    override fun a(transition: m) {}

    override fun b(transition: m) {}

    override fun c(transition: m) {}

    override fun d(transition: m) {}

    override fun e(transition: m) {}
}
